package unnamed;

/**
 * A row of the filter strip: its name and its thumbnail drawable.
 */
public class FilterItem {
    String title;
    int thumbnailResId;

    public FilterItem(String title, int thumbnailResId) {
        this.title = title;
        this.thumbnailResId = thumbnailResId;
    }

    public String getTitle() {
        return title;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }
}
