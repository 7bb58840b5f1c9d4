package unnamed;

/**
 * An entry of the blend and overlay strips: its thumbnail drawable and the image file it lays
 * down (null for the gallery picker entry).
 */
public class OverlayItem {
    private final int thumbnailResId;
    private final String frameImage;

    public OverlayItem(int thumbnailResId, String frameImage) {
        this.thumbnailResId = thumbnailResId;
        this.frameImage = frameImage;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }

    public String getFrameImage() {
        return frameImage;
    }
}
