/*
 * Recursively copies the bundled asset folders into the app's external files folder, file by file
 * with a byte buffer. setupAssets runs it for the stickers folder.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled asset folders into the app's folder on storage.
 */
public class AssetUtils {

    public static File getAppFolder(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Copies every file of the asset folder assetPath, sub-folders included, into
     * getAppFolder/destName.
     */
    public static void copyAssetFolder(Context context, String assetPath, String destName) {
        try {
            File dest = new File(getAppFolder(context), destName);
            // The destination folder is made before any file is written. mkdirs does nothing when
            // it already exists.
            dest.mkdirs();
            for (String name : context.getAssets().list(assetPath)) {
                String child = assetPath + "/" + name;
                // An entry that lists children is treated as a folder and copied by a recursive
                // call into the matching sub-path.
                if (context.getAssets().list(child).length > 0) {
                    copyAssetFolder(context, child, destName + "/" + name);
                    continue;
                }
                File target = new File(dest, name);
                // Makes sure the parent folder exists before the file is opened for writing.
                target.getParentFile().mkdirs();
                InputStream in = context.getAssets().open(child);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at the end of the asset.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // An IOException stops copying the rest of this folder level, and it is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Installs the sticker categories: assets/stickers/CATEGORY/* to getAppFolder/stickers/CATEGORY.
     */
    public static void setupAssets(Context context) {
        copyAssetFolder(context, "stickers", "stickers");
    }
}
