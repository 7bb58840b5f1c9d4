package unnamed;

import android.net.Uri;

/**
 * Preference names and keys, and the image picked for the blend path.
 */
public class AppData {
    public static String prefsName = "doubleexposure";
    public static String startKeyPrimary = "start_primary";
    public static String startKeySecondary = "start_secondary";
    public static String startKeyTertiary = "start_tertiary";
    public static String firstRunKey = "first_run";
    public static Uri selectedImageUri;
}
