package nortetec.doubleexposure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import promo.PromoServer;
import unnamed.CommonUtils;

/**
 * The host's part for the start and the tests: storage mounted, permissions granted, the
 * promoted-apps server replacement on a loopback port, waiting for background work, the screen.
 */
public class AppTestSupport {

    /**
     * Mounts storage, grants the storage permissions and, unless the property promo.base names
     * another server, points the app at a fresh server replacement (returned, else null).
     */
    public static HttpServer prepareHost() throws Exception {
        grantStorage();
        if (System.getProperty("promo.base") != null) {
            return null;
        }
        HttpServer server = PromoServer.start(0, new File("stubs/promo/data"));
        CommonUtils.serverBase = "http://localhost:" + server.getAddress().getPort();
        CommonUtils.appListUrl = CommonUtils.serverBase + "/apps.json";
        CommonUtils.privacyPolicyUrl = CommonUtils.serverBase + "/privacy.html";
        return server;
    }

    /** Mounts storage and grants the storage permissions. */
    public static void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A picture of four coloured quadrants: red, green over blue, yellow. */
    public static Bitmap quadrants(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(i % 2 * w / 2, i / 2 * h / 2, i % 2 * w / 2 + w / 2, i / 2 * h / 2 + h / 2, paint);
        }
        return bitmap;
    }

    /** quadrants(400, 300) saved as picture.png in the cache folder: the picture a user picks. */
    public static File quadrantPicture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        save(quadrants(400, 300), picture);
        return picture;
    }

    public static void save(Bitmap bitmap, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Runs the main looper until condition holds (background tasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** The texts of the visible TextViews, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        save(bitmap, png);
    }
}
