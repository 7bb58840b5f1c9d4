package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a drawable resource id, a file path or an http url into an ImageView. Urls are read off
 * the main thread and set on it.
 */
public class ImageLoader {
    Object source;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(Object source) {
        this.source = source;
        return this;
    }

    public void into(final ImageView imageView) {
        if (source instanceof Integer) {
            imageView.setImageResource((Integer) source);
        } else if (source != null && source.toString().startsWith("http")) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... urls) {
                    try (InputStream in = new URL(urls[0]).openStream()) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source.toString());
        } else if (source != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(source.toString()));
        }
    }
}
