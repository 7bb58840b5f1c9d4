package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.Splash;

/**
 * The editors' item lists: overlays, filters, mirror modes, 3D shapes, frames and stickers.
 */
public class OverlayRepository {

    /**
     * The mirror modes 0 to 16: 0 the plain image; 1 to 4 and 9 to 12 two images (layout type 2)
     * side by side, or stacked for 3, 4, 10 and 12; 5 to 8 and 13 to 16 the grid (layout type 4).
     */
    public static ArrayList<MirrorItem> getMirrorItems() {
        int[] thumbnails = {R.drawable.mirror_0, R.drawable.mirror_1, R.drawable.mirror_2, R.drawable.mirror_3,
                R.drawable.mirror_4, R.drawable.mirror_5, R.drawable.mirror_6, R.drawable.mirror_7, R.drawable.mirror_8,
                R.drawable.mirror_9, R.drawable.mirror_10, R.drawable.mirror_11, R.drawable.mirror_12,
                R.drawable.mirror_13, R.drawable.mirror_14, R.drawable.mirror_15, R.drawable.mirror_16};
        ArrayList<MirrorItem> items = new ArrayList<>();
        for (int mode = 0; mode < thumbnails.length; mode++) {
            boolean grid = (mode >= 5 && mode <= 8) || mode >= 13;
            boolean stacked = mode == 3 || mode == 4 || mode == 10 || mode == 12;
            items.add(new MirrorItem(thumbnails[mode], mode, grid ? 4 : 2, stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));
        }
        return items;
    }

    /** The 3D shapes: two with two panels, two with four; the index parity picks the flipped panels. */
    public static ArrayList<ThreeDItem> getThreeDItems() {
        ArrayList<ThreeDItem> items = new ArrayList<>();
        items.add(new ThreeDItem(R.drawable.three_d_1, R.drawable.three_d_1, 0, 2));
        items.add(new ThreeDItem(R.drawable.three_d_2, R.drawable.three_d_2, 1, 2));
        items.add(new ThreeDItem(R.drawable.three_d_3, R.drawable.three_d_3, 2, 4));
        items.add(new ThreeDItem(R.drawable.three_d_4, R.drawable.three_d_4, 3, 4));
        return items;
    }

    /** The frames Splash copied from the "MirrorFrame" assets to getAppFolder/MirrorFrame. */
    public static ArrayList<FrameItem> getFrameItems(Activity activity) {
        String folder = new File(AssetUtils.getAppFolder(activity), "MirrorFrame").getPath();
        ArrayList<FrameItem> items = new ArrayList<>();
        items.add(new FrameItem(R.drawable.frame_thumb_1, folder + "/frame1.png"));
        items.add(new FrameItem(R.drawable.frame_thumb_2, folder + "/frame2.png"));
        items.add(new FrameItem(R.drawable.frame_thumb_3, folder + "/frame3.png"));
        return items;
    }

    /** The blend strip: item 0 picks from the gallery, then the frames copied to getAppFolder/blend. */
    public static ArrayList<OverlayItem> getOverlays(Activity activity) {
        String folder = new File(AssetUtils.getAppFolder(activity), "blend").getPath();
        ArrayList<OverlayItem> items = new ArrayList<>();
        items.add(new OverlayItem(android.R.drawable.ic_menu_gallery, null));
        items.add(new OverlayItem(R.drawable.blend_thumb_1, folder + "/blend1.png"));
        items.add(new OverlayItem(R.drawable.blend_thumb_2, folder + "/blend2.png"));
        items.add(new OverlayItem(R.drawable.blend_thumb_3, folder + "/blend3.png"));
        return items;
    }

    /** The overlay strip: the images copied to getAppFolder/overlay. */
    public static ArrayList<OverlayItem> getOverlayItems(Activity activity) {
        String folder = new File(AssetUtils.getAppFolder(activity), "overlay").getPath();
        ArrayList<OverlayItem> items = new ArrayList<>();
        items.add(new OverlayItem(R.drawable.overlay_thumb_1, folder + "/overlay1.png"));
        items.add(new OverlayItem(R.drawable.overlay_thumb_2, folder + "/overlay2.png"));
        items.add(new OverlayItem(R.drawable.overlay_thumb_3, folder + "/overlay3.png"));
        return items;
    }

    /** The filter strip: "Normal" first, then the colour filters in getFilter's order. */
    public static ArrayList<FilterItem> getFilterItems() {
        ArrayList<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem("Normal", R.drawable.filter_normal));
        items.add(new FilterItem("Gray", R.drawable.filter_gray));
        items.add(new FilterItem("Sepia", R.drawable.filter_sepia));
        items.add(new FilterItem("Invert", R.drawable.filter_invert));
        return items;
    }

    /** The filter at this position of getFilterItems. */
    public static GPUImageFilter getFilter(int position, Context context) {
        switch (position) {
            case 1:
                return new GPUImageGrayscaleFilter();
            case 2:
                return new GPUImageSepiaFilter();
            case 3:
                return new GPUImageColorInvertFilter();
            default:
                return new GPUImageFilter();
        }
    }

    /** The sticker editor's bottom tabs. */
    public static ArrayList<TabItem> getTabItems() {
        ArrayList<TabItem> items = new ArrayList<>();
        items.add(new TabItem("Filter"));
        items.add(new TabItem("Sticker"));
        return items;
    }

    /**
     * The installed sticker categories (getAppFolder/stickers/CATEGORY), sorted: their names, or
     * with fullPath their absolute folder paths.
     */
    public static ArrayList<String> getStickerFolders(Context context, boolean fullPath) {
        ArrayList<String> folders = new ArrayList<>();
        File[] dirs = new File(AssetUtils.getAppFolder(context), "stickers").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    folders.add(fullPath ? dir.getAbsolutePath() : dir.getName());
                }
            }
        }
        Collections.sort(folders);
        return folders;
    }

    /** The sticker files of one category, given by name or by absolute folder path, sorted. */
    public static ArrayList<String> getStickerPaths(String folder, Context context) {
        File dir = new File(folder);
        if (!dir.isAbsolute()) {
            dir = new File(new File(AssetUtils.getAppFolder(context), "stickers"), folder);
        }
        ArrayList<String> paths = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        Collections.sort(paths);
        return paths;
    }

    /** Unpicks every sticker of Splash.frameItems. */
    public static void resetStickerSelection() {
        for (StickerItem item : Splash.frameItems) {
            item.setSelected(false);
        }
    }
}
