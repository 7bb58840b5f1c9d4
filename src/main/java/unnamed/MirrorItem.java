package unnamed;

/**
 * A mirror mode of the mirror strip: its thumbnail, the mode MirrorActivity.applyMirrorMode
 * draws, the layout type (2 for the two-image frame, 4 for the grid) and the LinearLayout
 * orientation of the two-image frame.
 */
public class MirrorItem {
    int imageResId;
    int mode;
    int layoutType;
    int orientation;

    public MirrorItem(int imageResId, int mode, int layoutType, int orientation) {
        this.imageResId = imageResId;
        this.mode = mode;
        this.layoutType = layoutType;
        this.orientation = orientation;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getMode() {
        return mode;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getOrientation() {
        return orientation;
    }
}
