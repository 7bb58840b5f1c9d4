/*
 * Keeps an ordered list of stickers drawn over the layout's children and edits the one held in
 * handlingSticker by touch. onInterceptTouchEvent claims a gesture only when its first finger
 * lands on a sticker or on an icon. onTouchEvent then sets mode on each step: down chooses an icon
 * or DRAG, a second finger switches to ZOOM_ROTATE, and moves rebuild the matrix from the
 * downMatrix snapshot. onUp acts on the final mode to delete, flip, report a drag or count a tap.
 * dispatchDraw draws the list in order and then the frame and icons from the same mapped corners
 * that iconAt hit-tests.
 */
package nortetec.doubleexposure.lib.stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.Sticker;
import unnamed.TextSticker;

/**
 * Shows stickers over its content. A tap selects the sticker under it (a tap elsewhere clears the
 * selection); one finger drags the selected sticker, two fingers scale and rotate it about their
 * midpoint. The selected sticker gets a frame with a delete icon at its left-top corner and a
 * flip icon at its right-top corner. Locked, it takes no touches and draws no frame.
 */
public class StickerView extends FrameLayout {

    /** Set once a text sticker was added; the editors clear it when they open. */
    public static boolean textStickerAdded = false;

    /** What happens to the stickers, as both editors hear it. */
    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDragged(Sticker sticker);

        /** A tap on a text sticker. */
        void onTextStickerSelected(Sticker sticker);

        default void onStickerZoomed(Sticker sticker) {
        }

        default void onStickerDoubleTapped(Sticker sticker) {
        }
    }

    /**
     * Gesture states held in mode. ICON_DELETE and ICON_FLIP come straight from iconAt on the
     * first finger, and ACTION_MOVE acts only in DRAG or ZOOM_ROTATE.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM_ROTATE = 2, ICON_DELETE = 3, ICON_FLIP = 4;

    /**
     * List order is drawing order: later entries are drawn on top, stickerAt searches from the end
     * so the topmost wins, and bringToFront moves a sticker to the end.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sticker matrix as it was when the drag or pinch began. Each move resets to it and applies
     * the whole offset from the start, so small steps never add up rounding errors.
     */
    private final Matrix downMatrix = new Matrix();
    /**
     * 12 dp in pixels (24 px at density 2), used both to draw the icons and to hit-test them, so
     * the touch area matches the drawn circle.
     */
    private final float iconRadius;
    private final int touchSlop;
    /**
     * The selected sticker; null means nothing is framed and iconAt always answers NONE.
     */
    private Sticker handlingSticker;
    private OnStickerOperationListener listener;
    private boolean locked;
    private boolean constrained;
    private int mode = NONE;
    /**
     * Set once a drag passes the touch slop and kept for the rest of the gesture, so later small
     * moves still follow the finger.
     */
    private boolean moved;
    /**
     * midX and midY are the pinch pivot, fixed when the second finger lands.
     */
    private float downX, downY, oldDistance, oldRotation, midX, midY;
    /**
     * lastTapTime and lastTapSticker remember the previous plain tap for double-tap detection in
     * onUp.
     */
    private long lastTapTime;
    private Sticker lastTapSticker;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        iconPaint.setStrokeWidth(2 * density);
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Redraws because the frame and icons are drawn only while unlocked.
        invalidate();
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** Adds the sticker at its own size, centred, and selects it. */
    public void addSticker(Sticker sticker) {
        // setTranslate replaces the whole matrix, so any earlier scale, rotation or flip is
        // dropped. Centring uses the view's current size.
        sticker.getMatrix().setTranslate((getWidth() - sticker.getWidth()) / 2f,
                (getHeight() - sticker.getHeight()) / 2f);
        stickers.add(sticker);
        handlingSticker = sticker;
        invalidate();
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
    }

    /** Centres the sticker, scaled down to fit inside the view when it is larger. */
    public void fitSticker(Sticker sticker) {
        // min(1, ...) only shrinks, never enlarges. View 1000x800 and sticker 2000x1000 give
        // min(0.5, 0.8) = 0.5, then an offset of (0, 150).
        float scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(),
                (float) getHeight() / sticker.getHeight()));
        Matrix matrix = sticker.getMatrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f,
                (getHeight() - sticker.getHeight() * scale) / 2f);
        invalidate();
    }

    /** Draws the sticker above the others. */
    public void bringToFront(Sticker sticker) {
        // remove is false for a sticker not in the list, so nothing is added and nothing is
        // redrawn.
        if (stickers.remove(sticker)) {
            stickers.add(sticker);
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so stickers always sit above them.
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (handlingSticker != null && !locked) {
            float[] c = handlingSticker.getMappedCorners();
            // Four edges; the modulo closes the outline, so i = 6 joins the last corner back to
            // c[0], c[1].
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
            }
            // Icons are drawn after the edges so they cover the frame: delete at corner 0, flip at
            // corner 1.
            drawIcon(canvas, c[0], c[1], Color.RED, true);
            drawIcon(canvas, c[2], c[3], Color.BLUE, false);
        }
    }

    /** A round icon: a cross (delete) or a bar (flip). */
    private void drawIcon(Canvas canvas, float x, float y, int color, boolean cross) {
        // The paint is shared between the circle and the lines, so the colour is set again before
        // each one.
        iconPaint.setColor(color);
        canvas.drawCircle(x, y, iconRadius, iconPaint);
        iconPaint.setColor(Color.WHITE);
        float d = iconRadius / 2;
        if (cross) {
            canvas.drawLine(x - d, y - d, x + d, y + d, iconPaint);
            canvas.drawLine(x - d, y + d, x + d, y - d, iconPaint);
        } else {
            canvas.drawLine(x - d, y, x + d, y, iconPaint);
        }
    }

    /** Takes a touch that lands on a sticker or on an icon of the selected one; the children get the rest. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the first finger decides. Icons are tested too because their circles reach past the
        // sticker's outline. Once this returns true, the rest of the gesture goes to onTouchEvent.
        return !locked && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (iconAt(event.getX(), event.getY()) != NONE || stickerAt(event.getX(), event.getY()) != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            // Locked, the default FrameLayout handling applies and stickers take no touches.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                // Icons are tested before stickers, so an icon wins even when another sticker lies
                // under it.
                mode = iconAt(downX, downY);
                if (mode == NONE) {
                    handlingSticker = stickerAt(downX, downY);
                    if (handlingSticker == null) {
                        // A tap on empty space clears the selection. Returning false means this
                        // view receives no further events of this gesture.
                        invalidate();
                        return false;
                    }
                    downMatrix.set(handlingSticker.getMatrix());
                    mode = DRAG;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch, and only from DRAG or NONE, so a press
                // held on an icon is not turned into a zoom.
                if (handlingSticker != null && event.getPointerCount() == 2
                        && (mode == DRAG || mode == NONE)) {
                    oldDistance = distance(event);
                    oldRotation = rotation(event);
                    // The pivot stays fixed at the first midpoint, so moving both fingers together
                    // scales and rotates but does not pan.
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    // A new snapshot is taken so that a drag made before the pinch is kept.
                    downMatrix.set(handlingSticker.getMatrix());
                    mode = ZOOM_ROTATE;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Touch slop 16 and an offset of (10, 10) give about 14.1, which is still no
                    // drag, so a tap never nudges the sticker.
                    if (moved || Math.hypot(dx, dy) > touchSlop) {
                        moved = true;
                        handlingSticker.getMatrix().set(downMatrix);
                        handlingSticker.getMatrix().postTranslate(dx, dy);
                        constrain(handlingSticker);
                        invalidate();
                    }
                } else if (mode == ZOOM_ROTATE && event.getPointerCount() >= 2) {
                    // Fingers 100 px apart that move to 150 px give a scale of 1.5. The angle
                    // change is in degrees, from rotation.
                    float scale = distance(event) / oldDistance;
                    Matrix matrix = handlingSticker.getMatrix();
                    matrix.set(downMatrix);
                    matrix.postScale(scale, scale, midX, midY);
                    matrix.postRotate(rotation(event) - oldRotation, midX, midY);
                    constrain(handlingSticker);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lifting ends the pinch, and mode becomes NONE, so the finger left
                // down does not start a drag.
                if (mode == ZOOM_ROTATE) {
                    mode = NONE;
                    if (listener != null) {
                        listener.onStickerZoomed(handlingSticker);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // onUp runs before mode is reset, because it decides from the mode of the ending
                // gesture.
                onUp(event);
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private void onUp(MotionEvent event) {
        Sticker sticker = handlingSticker;
        // An icon acts only if the finger is lifted on the same icon it went down on, so sliding
        // off cancels it.
        if (mode == ICON_DELETE && iconAt(event.getX(), event.getY()) == ICON_DELETE) {
            stickers.remove(sticker);
            // Clearing the selection also removes the frame and icons.
            handlingSticker = null;
            invalidate();
            if (listener != null) {
                listener.onStickerDeleted(sticker);
            }
        } else if (mode == ICON_FLIP && iconAt(event.getX(), event.getY()) == ICON_FLIP) {
            sticker.flip();
            invalidate();
            if (listener != null) {
                listener.onStickerFlipped(sticker);
            }
        } else if (mode == DRAG && moved) {
            if (listener != null) {
                listener.onStickerDragged(sticker);
            }
        } else if (mode == DRAG) {
            // A DRAG that never moved is a tap. Taps at 0 ms and 200 ms on one sticker, with a 300
            // ms timeout, make a double tap.
            long now = event.getEventTime();
            boolean doubleTap = sticker == lastTapSticker
                    && now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
            // After a double tap the memory is cleared, so a third quick tap starts a new pair.
            lastTapSticker = doubleTap ? null : sticker;
            lastTapTime = now;
            if (listener != null) {
                // Fires on every tap of a text sticker, including the second tap of a double tap.
                if (sticker instanceof TextSticker) {
                    listener.onTextStickerSelected(sticker);
                }
                if (doubleTap) {
                    listener.onStickerDoubleTapped(sticker);
                }
            }
        }
    }

    /** The icon of the selected sticker under (x, y): ICON_DELETE, ICON_FLIP or NONE. */
    private int iconAt(float x, float y) {
        if (handlingSticker == null) {
            return NONE;
        }
        float[] c = handlingSticker.getMappedCorners();
        // Delete is tested first, so where the two circles overlap on a small sticker, delete
        // wins.
        if (Math.hypot(x - c[0], y - c[1]) <= iconRadius) {
            return ICON_DELETE;
        }
        if (Math.hypot(x - c[2], y - c[3]) <= iconRadius) {
            return ICON_FLIP;
        }
        return NONE;
    }

    /** The topmost sticker under (x, y), or null. */
    private Sticker stickerAt(float x, float y) {
        // Searched from the end, so the sticker drawn on top is found first.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /** Moves the sticker back until its centre is inside the view. */
    private void constrain(Sticker sticker) {
        if (!constrained) {
            return;
        }
        float[] center = sticker.getMappedCenter();
        // Moves the centre back to the nearest edge. With width 1000, a centre x of -50 gives dx =
        // 50 and 1100 gives dx = -100. Only the centre is kept inside, so the sticker may still
        // stick out.
        float dx = Math.max(0, -center[0]) - Math.max(0, center[0] - getWidth());
        float dy = Math.max(0, -center[1]) - Math.max(0, center[1] - getHeight());
        sticker.getMatrix().postTranslate(dx, dy);
    }

    /**
     * Uses pointers 0 and 1 only, whatever the number of fingers down.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float rotation(MotionEvent event) {
        // Angle of the line between pointers 0 and 1, in degrees.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }
}
