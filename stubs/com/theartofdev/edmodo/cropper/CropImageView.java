// Stand-in for the Android-Image-Cropper library's CropImageView (not served here): the members the
// crop screens call.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Shows an image fitted in the view with a crop window of fixed aspect ratio over it. Dragging
 * moves the window inside the image. The window is kept in image pixels.
 */
public class CropImageView extends View {

    /**
     * Only ON_TOUCH exists in this stub; the library's Guidelines also offers OFF and ON.
     */
    public enum Guidelines { ON_TOUCH }

    /**
     * Only RECTANGLE exists here; the library's CropShape also has OVAL.
     */
    public enum CropShape { RECTANGLE }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }

    private Bitmap bitmap;
    private final RectF window = new RectF();
    private int aspectX = 1, aspectY = 1;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private OnSetImageUriCompleteListener loadListener;
    private OnCropImageCompleteListener cropListener;
    private float lastX, lastY;
    private boolean touching;
    private final Paint paint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        loadListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
    }

    /**
     * The shape is ignored in this stub, unlike the library, which crops and draws the window in
     * the given shape.
     */
    public void setCropShape(CropShape shape) {
    }

    /** Fixes the crop window's aspect ratio to x:y. */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetWindow();
    }

    /** Rotates the image by the given degrees (negative turns left). */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        resetWindow();
    }

    /** Decodes the image (content or file Uri) off the main thread; the listener gets the outcome. */
    public void setImageUriAsync(final Uri uri) {
        // Decodes at full size with no EXIF rotation, unlike the library, which can sample large
        // images down and turns them by their EXIF orientation.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    Bitmap decoded = BitmapFactory.decodeStream(in);
                    in.close();
                    if (decoded == null) {
                        throw new IllegalArgumentException("Not an image: " + uri);
                    }
                    return decoded;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Exception error = null;
                if (result instanceof Bitmap) {
                    bitmap = (Bitmap) result;
                    resetWindow();
                } else {
                    error = (Exception) result;
                }
                if (loadListener != null) {
                    loadListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        }.execute();
    }

    /** Cuts the window's pixels out of the (rotated) image off the main thread. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final RectF rect = new RectF(window);
        new AsyncTask<Void, Void, CropResult>() {
            @Override
            protected CropResult doInBackground(Void... params) {
                try {
                    return new CropResult(Bitmap.createBitmap(source, (int) rect.left, (int) rect.top,
                            (int) rect.width(), (int) rect.height()), null);
                } catch (Exception e) {
                    return new CropResult(null, e);
                }
            }

            @Override
            protected void onPostExecute(CropResult result) {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(CropImageView.this, result);
                }
            }
        }.execute();
    }

    /** The largest window of the aspect ratio that fits the image, centred. */
    private void resetWindow() {
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float ww = Math.min(w, h * aspectX / aspectY);
            float wh = ww * aspectY / aspectX;
            window.set((w - ww) / 2, (h - wh) / 2, (w + ww) / 2, (h + wh) / 2);
        }
        invalidate();
    }

    /** Image-to-view scale when the image is fitted and centred in the view. */
    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float s = scale();
        canvas.save();
        canvas.translate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, bitmap.getWidth(), window.top, paint);
        canvas.drawRect(0, window.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, bitmap.getWidth(), window.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 / s);
        canvas.drawRect(window, paint);
        if (guidelines == Guidelines.ON_TOUCH && touching) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, paint);
                canvas.drawLine(window.left, y, window.right, y, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Dragging only moves the window here; in the library the crop window can also be resized
        // by its edges and corners.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touching = true;
            break;
        case MotionEvent.ACTION_MOVE:
            float s = scale();
            float dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, (event.getX() - lastX) / s));
            float dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, (event.getY() - lastY) / s));
            window.offset(dx, dy);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touching = false;
            break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
