/*
 * Static settings shared across screens: the folder name under external storage, the last saved
 * path, and a helper that adds a banner ad to a layout.
 */
package unnamed;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Where creations are saved, the last saved image, and the editors' banner.
 */
public class AppPaths {
    public static String folderName = "DoubleExposure";
    /**
     * Null until an editor stores a path. Share_activity falls back to it when its intent has no
     * path.
     */
    public static String lastSavedPath;

    /**
     * Adds a full-width banner at the end of the container and loads it with a default AdRequest.
     */
    public static void showBannerAd(Activity activity, RelativeLayout container) {
        AdView adView = new AdView(activity);
        container.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
