package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the editors: fitting, edge fade, loading and saving, and the path of a
 * picked image.
 */
public class ImageUtils {

    /**
     * The file path of a picked image: the MediaStore DATA column of the first row the resolver
     * returns, or null when the provider gives no cursor, no row or no such column.
     */
    public static String pickedPath(Context context, Uri uri) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
            return columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        } finally {
            cursor.close();
        }
    }

    /** Scales the bitmap, keeping its proportions, to the largest size within maxWidth x maxHeight. */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * A copy whose edges fade to transparent: a pixel d pixels from the nearest edge keeps d / width
     * of its alpha while d is below width.
     */
    public static Bitmap fadeEdges(Bitmap bitmap, int width) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int d = Math.min(Math.min(x, w - 1 - x), Math.min(y, h - 1 - y));
                if (d < width) {
                    int p = pixels[y * w + x];
                    pixels[y * w + x] = ((p >>> 24) * d / width) << 24 | (p & 0xFFFFFF);
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Writes the bitmap as a PNG into the app folder; returns its path, or null if writing failed. */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(AssetUtils.getAppFolder(context), "blend_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A mutable ARGB_8888 copy, the form the overlay editor's filters work on. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
