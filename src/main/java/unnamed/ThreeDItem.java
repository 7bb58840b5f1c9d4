package unnamed;

/**
 * A 3D shape of the 3D strip: its thumbnail, the icon laid over the panels, the shape index (its
 * parity picks which panels show the flipped image) and the panel count (2 or 4).
 */
public class ThreeDItem {
    int imageResId;
    int iconResId;
    int shapeIndex;
    int shapeCount;

    public ThreeDItem(int imageResId, int iconResId, int shapeIndex, int shapeCount) {
        this.imageResId = imageResId;
        this.iconResId = iconResId;
        this.shapeIndex = shapeIndex;
        this.shapeCount = shapeCount;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getShapeIndex() {
        return shapeIndex;
    }

    public int getShapeCount() {
        return shapeCount;
    }
}
