package unnamed;

import android.view.View;

/**
 * Intent extra keys and the visibilities the editors switch their panels with.
 */
public class Constants {
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_SAVED_IMAGE = "saved_image";
    public static final int VISIBLE = View.VISIBLE;
    public static final int HIDDEN = View.GONE;
}
