package unnamed;

/**
 * One installed sticker file and whether it is picked in the sticker panel.
 */
public class StickerItem {

    private final String path;
    private boolean selected;

    public StickerItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
