package unnamed;

import nortetec.doubleexposure.R;

/**
 * The colour resources that tint the selected and the other thumbnails of a strip.
 */
public class ThemeColors {
    public static final int selectedTint = R.color.Button_Selected_Color;
    public static final int normalTint = R.color.Button_Normal_Color;
}
