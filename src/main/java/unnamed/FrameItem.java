package unnamed;

/**
 * A sticker file in Splash.frameItems, or a mirror frame: a thumbnail drawable id and the frame
 * image path.
 */
public class FrameItem extends StickerItem {

    private int id;

    public FrameItem(String path) {
        super(path);
    }

    public FrameItem(int id, String path) {
        super(path);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getIconUrl() {
        return getPath();
    }
}
