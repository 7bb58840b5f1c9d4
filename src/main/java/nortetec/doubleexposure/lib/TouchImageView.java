package nortetec.doubleexposure.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is placed by its matrix: fitted and centred when set or resized, moved
 * by a one-finger drag and zoomed by a pinch. Each touch change is reported to the listener, which
 * the mirror editor uses to make the other panels follow with the apply* methods.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onImageTouched();
    }

    /**
     * The flip of each grid cell (index 0 to 3: imageView3 to imageView6) in the grid modes 5 to 8
     * and 13 to 16, as MirrorActivity.applyMirrorMode sets them: bit 1 left-right, bit 2 upside down.
     */
    static final int[][] GRID_FLIPS = {
            {0, 1, 2, 3}, {1, 0, 3, 2}, {2, 3, 0, 1}, {3, 2, 1, 0},
            {1, 0, 1, 0}, {0, 1, 1, 0}, {1, 0, 0, 1}, {0, 1, 0, 1}};
    static final int FLIP_H = 1;
    static final int FLIP_V = 2;

    OnTouchImageViewListener listener;
    ScaleGestureDetector scaleDetector;
    float lastX, lastY;
    boolean dragging;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                changeMatrix(matrix);
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view and centres it. */
    void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * imageWidth) / 2f, (getHeight() - scale * imageHeight) / 2f);
        setImageMatrix(matrix);
    }

    void changeMatrix(Matrix matrix) {
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onImageTouched();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // One finger drags; two or more are the pinch's.
            if (dragging && event.getPointerCount() == 1) {
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                changeMatrix(matrix);
            }
            dragging = event.getPointerCount() == 1;
        } else {
            dragging = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * Gives this view the other's matrix for an image that is the other's image flipped as
     * given, so that this view shows the other's view flipped the same way.
     */
    void setMirroredMatrix(TouchImageView other, int flips) {
        Matrix matrix = new Matrix(other.getImageMatrix());
        Drawable drawable = other.getDrawable();
        if ((flips & FLIP_H) != 0) {
            matrix.preTranslate(drawable.getIntrinsicWidth(), 0);
            matrix.preScale(-1f, 1f);
            matrix.postScale(-1f, 1f);
            matrix.postTranslate(other.getWidth(), 0);
        }
        if ((flips & FLIP_V) != 0) {
            matrix.preTranslate(0, drawable.getIntrinsicHeight());
            matrix.preScale(1f, -1f);
            matrix.postScale(1f, -1f);
            matrix.postTranslate(0, other.getHeight());
        }
        setImageMatrix(matrix);
    }

    /**
     * The two-image modes: 1 and 2 flip left-right, 3 and 4 upside down, 11 and 12 both ways,
     * 9 and 10 show the same image in both.
     */
    public void applyMirror(TouchImageView other, int mode) {
        int flips = 0;
        if (mode == 1 || mode == 2) {
            flips = FLIP_H;
        } else if (mode == 3 || mode == 4) {
            flips = FLIP_V;
        } else if (mode == 11 || mode == 12) {
            flips = FLIP_H | FLIP_V;
        }
        setMirroredMatrix(other, flips);
    }

    /**
     * The grid modes 5 to 8 and 13 to 16; from and to are the cells' indices plus 3, as
     * MirrorActivity passes them.
     */
    public void applyGridMirror(TouchImageView other, int mode, int from, int to) {
        int[] flips = GRID_FLIPS[mode < 13 ? mode - 5 : mode - 9];
        setMirroredMatrix(other, flips[from - 3] ^ flips[to - 3]);
    }

    /** The 3D shape panels 1 to 4 alternate between the image and its left-right flip. */
    public void applyShapeMirror(TouchImageView other, int from, int to) {
        setMirroredMatrix(other, (from - to) % 2 != 0 ? FLIP_H : 0);
    }

    /** The two shape panels, always a left-right flip of each other. */
    public void setShapeImagePosition(TouchImageView other) {
        setMirroredMatrix(other, FLIP_H);
    }
}
