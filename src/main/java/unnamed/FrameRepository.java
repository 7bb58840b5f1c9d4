/*
 * Builds one unselected FrameItem per installed sticker file, category by category in sorted
 * order, with the files sorted within each category.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * The installed stickers, every category, as unselected items.
 */
public class FrameRepository {

    public static ArrayList<FrameItem> loadFrames(Context context) {
        ArrayList<FrameItem> items = new ArrayList<>();
        // These are category names, which getStickerPaths resolves under the stickers folder.
        for (String category : OverlayRepository.getStickerFolders(context, false)) {
            for (String path : OverlayRepository.getStickerPaths(category, context)) {
                items.add(new FrameItem(path));
            }
        }
        return items;
    }
}
