package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nortetec.doubleexposure.activity.BlendActivity;

/**
 * Touch handler of a blend overlay layout (child 0 the hidden source image, child 1 the faded
 * overlay): one finger drags it, two fingers scale and rotate it. A touch makes it the overlay the
 * blend bars act on.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private float lastX = Float.NaN, lastY;
    private float startSpan, startAngle, startScale, startRotation;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            ViewGroup layout = (ViewGroup) view;
            BlendActivity.sourceBitmap = ((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap();
            BlendActivity.overlayView = (ImageView) layout.getChildAt(1);
            lastX = event.getRawX();
            lastY = event.getRawY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            startSpan = span(view, event);
            startAngle = angle(view, event);
            startScale = view.getScaleX();
            startRotation = view.getRotation();
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() > 1) {
                if (startSpan > 0) {
                    view.setScaleX(startScale * span(view, event) / startSpan);
                    view.setScaleY(view.getScaleX());
                }
                view.setRotation(startRotation + angle(view, event) - startAngle);
            } else {
                // After a second finger lifts, the drag restarts from where the remaining one is.
                if (!Float.isNaN(lastX)) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            lastX = Float.NaN;
            break;
        }
        return true;
    }

    /** The second finger's offset from the first, in the parent's (untransformed) coordinates. */
    private static float[] fingers(View view, MotionEvent event) {
        float[] points = { event.getX(0), event.getY(0), event.getX(1), event.getY(1) };
        view.getMatrix().mapPoints(points);
        return new float[] { points[2] - points[0], points[3] - points[1] };
    }

    private static float span(View view, MotionEvent event) {
        float[] d = fingers(view, event);
        return (float) Math.hypot(d[0], d[1]);
    }

    private static float angle(View view, MotionEvent event) {
        float[] d = fingers(view, event);
        return (float) Math.toDegrees(Math.atan2(d[1], d[0]));
    }
}
