package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdView;

/**
 * Network state, the promoted-apps server's addresses and the ad hooks.
 */
public class CommonUtils {
    /**
     * The promoted-apps server; the system property "promo.base" points the app at another one.
     */
    public static String serverBase = System.getProperty("promo.base", "http://localhost:8765");
    public static String appListUrl = serverBase + "/apps.json";
    public static String privacyPolicyUrl = serverBase + "/privacy.html";
    public static AdView adView;

    /**
     * A network is there, connected or not: the welcome screen then shows, with the saved list
     * while the network isn't connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Ad slot before the mirror editor opens; the ad stand-in shows nothing.
     */
    public static void onMirrorImagePicked(Activity activity) {
    }

    /**
     * Ad slot before the sticker editor opens; the ad stand-in shows nothing.
     */
    public static void onStickerImagePicked(Activity activity) {
    }
}
