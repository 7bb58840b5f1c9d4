package unnamed;

/**
 * A bottom tab of the sticker editor, by its title.
 */
public class TabItem {
    String title;

    public TabItem(String title) {
        this.title = title;
    }
}
