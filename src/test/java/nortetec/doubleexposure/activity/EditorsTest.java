/*
 * Exercises the overlay and sticker editors, the filter list, the share screen and the
 * saved-creations grid under Robolectric. setUp mounts storage, grants permissions, writes the
 * 400x300 quadrant picture and copies the assets that the editors read. The editor tests tap strip
 * items and use a gray test on sampled pixels to see that a filter took effect. They then call
 * checkFailedSaves, which requires that failing saves leave no path and open nothing, and after
 * that checkSaved for a real save.
 */
package nortetec.doubleexposure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import nortetec.doubleexposure.AppTestSupport;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.MyCreationActivity;
import nortetec.doubleexposure.splash.Share_activity;
import unnamed.AppPaths;
import unnamed.AssetUtils;
import unnamed.Constants;
import unnamed.FilterItem;
import unnamed.OverlayRepository;

/** Overlay and sticker editors, filters, share and my creations (jobs 5, 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    Application app = RuntimeEnvironment.getApplication();
    File picture;

    /** The host's part: storage mounted, permissions granted, a 400x300 picture, the first-run assets. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.grantStorage();
        picture = AppTestSupport.quadrantPicture();
        AssetUtils.copyAssetFolder(app, "overlay", "overlay");
        AssetUtils.setupAssets(app);
    }

    /**
     * idleFor advances the looper clock, so posts delayed up to millis also run; idle(0) runs only
     * what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scrolling first binds the holder at position, since findViewHolderForAdapterPosition returns
     * null for a position that is not laid out.
     */
    static void tap(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        idle(0);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Red, green and blue must differ by under 8 between red and green and between green and blue.
     * For example, rgb(120,125,130) passes and rgb(200,40,20) fails.
     */
    static boolean gray(int pixel) {
        return Math.abs(Color.red(pixel) - Color.green(pixel)) < 8
                && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8;
    }

    /** True when the bitmap holds no saturated pixel, checked over a grid. */
    static boolean allGray(Bitmap bitmap) {
        // The grid samples every 20th pixel from 5, so a 400x300 bitmap is checked at 20 by 15
        // points.
        for (int x = 5; x < bitmap.getWidth(); x += 20) {
            for (int y = 5; y < bitmap.getHeight(); y += 20) {
                if (!gray(bitmap.getPixel(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Done with storage unmounted, then with a file where the creations folder goes: each save
     * says it failed, records nothing and opens no share screen.
     */
    static void checkFailedSaves(Activity editor) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), AppPaths.folderName);
        // lastSavedPath is cleared first so that a path left by an earlier save cannot satisfy
        // assertNull.
        AppPaths.lastSavedPath = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Pass 0 saves with storage unmounted. Pass 1 mounts storage again but puts a plain file
        // where the creations folder goes, so the folder cannot be made.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                AppTestSupport.grantStorage();
                folder.getParentFile().mkdirs();
                assertTrue(folder.createNewFile());
            }
            shadowOf(editor).clickMenuItem(R.id.menu_done);
            assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
            assertNull(AppPaths.lastSavedPath);
            assertNull(shadowOf(editor).getNextStartedActivity());
        }
        // The blocking file is removed so that the real save that follows can create the folder.
        assertTrue(folder.delete());
    }

    /** The saved file: in the creations folder, named prefix_yyyyMMddHHmmss.jpg, and it opens the share screen. */
    static Bitmap checkSaved(Activity editor, String prefix) {
        File saved = new File(AppPaths.lastSavedPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), AppPaths.folderName), saved.getParentFile());
        // Fourteen digits match yyyyMMddHHmmss, and the extension must be .jpg.
        assertTrue(saved.getName(), saved.getName().matches(prefix + "_\\d{14}\\.jpg"));
        assertEquals(Share_activity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        return BitmapFactory.decodeFile(saved.getPath());
    }

    @Test
    public void overlayEditorLaysOverlayFiltersAndSavesTheSquareCapture() throws Exception {
        Intent intent = new Intent(app, OverlayActivity.class).putExtra(Constants.EXTRA_SAVED_IMAGE, picture.getPath());
        OverlayActivity editor = Robolectric.buildActivity(OverlayActivity.class, intent).setup().get();
        idle(0);
        // Overlay strip item 1 loads an overlay image at alpha 180 of 255.
        tap(editor.overlayRecyclerView, 1, R.id.imageView);
        AppTestSupport.waitFor(() -> editor.overlayImageView.getDrawable() != null);
        assertEquals(180, editor.overlayImageView.getImageAlpha());

        // The quadrant picture is coloured, so allGray fails before filtering. Filter item 1 must
        // turn the preview gray after 100 ms of looper time.
        assertTrue(!allGray(shown(editor.imagePreview)));
        editor.findViewById(R.id.btnFilter).performClick();
        idle(0);
        tap(editor.filterRecyclerView, 1, R.id.thumbnail);
        idle(100);
        assertTrue(allGray(shown(editor.imagePreview)));

        // Failing saves run before the real one, so the folder file made there is gone again.
        checkFailedSaves(editor);
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        Bitmap saved = checkSaved(editor, "Blend");
        View capture = editor.captureLayout;
        // The capture area is square, and the saved file has its width. A pixel a quarter in must
        // match what the capture draws on screen within 8 in red and blue, and not being white
        // rules out an empty capture.
        assertEquals(capture.getWidth(), capture.getHeight());
        assertEquals(capture.getWidth(), saved.getWidth());
        Bitmap screen = Bitmap.createBitmap(capture.getWidth(), capture.getHeight(), Bitmap.Config.ARGB_8888);
        capture.draw(new Canvas(screen));
        int x = saved.getWidth() / 4, y = saved.getHeight() / 4;
        int a = saved.getPixel(x, y), b = screen.getPixel(x, y);
        assertTrue(Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.blue(a) - Color.blue(b)) < 8);
        assertNotEquals(Color.WHITE, a);
    }

    @Test
    public void stickerEditorFilterReRendersAndDoneSaves() throws Exception {
        // The sticker editor takes its picture path from the imgList extra.
        Intent intent = new Intent(app, StickerActivity.class).putExtra("imgList", picture.getPath());
        StickerActivity editor = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        idle(0);
        // The source keeps the full 400-pixel width of the picture.
        assertEquals(400, editor.sourceBitmap.getWidth());
        tap(editor.filterRecycler, 1, R.id.thumbnail);
        idle(100);
        // The filtered bitmap must be both the editor's current one and the one on screen.
        assertTrue(allGray(editor.currentBitmap));
        assertEquals(editor.currentBitmap, shown(editor.previewImageView));

        checkFailedSaves(editor);
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        Bitmap saved = checkSaved(editor, "Sticker");
        assertEquals(editor.captureLayout.getWidth(), saved.getWidth());
        assertTrue(gray(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        // Beside the photo the file shows the capture area's white, not black.
        int beside = saved.getPixel(2, 2);
        assertTrue(Integer.toHexString(beside), Color.red(beside) > 240 && Color.blue(beside) > 240);

        // A file that is no picture: the sdcard error, and the editor closes.
        File notAPicture = new File(picture.getParent(), "note.jpg");
        new FileOutputStream(notAPicture).close();
        intent.putExtra("imgList", notAPicture.getPath());
        StickerActivity unreadable = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        assertTrue(unreadable.isFinishing());
        assertEquals(app.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
    }

    /** Normal first leaves the pixels; each other filter changes them its own way. */
    @Test
    public void filterListStartsWithNormalAndEachFilterDiffers() {
        // Normal must leave rgb(200,40,20) unchanged. Every filter's output pixel goes into a set,
        // so two filters giving the same pixel for this colour would shrink the set and fail.
        java.util.ArrayList<FilterItem> items = OverlayRepository.getFilterItems();
        assertEquals("Normal", items.get(0).getTitle());
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 40, 20));
        GPUImageView view = new GPUImageView(app, null);
        view.setImage(red);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            view.setFilter(OverlayRepository.getFilter(i, app));
            seen.add(view.getGPUImage().getBitmapWithFilterApplied().getPixel(1, 1));
        }
        view.setFilter(OverlayRepository.getFilter(0, app));
        assertEquals(Color.rgb(200, 40, 20), view.getGPUImage().getBitmapWithFilterApplied().getPixel(1, 1));
        assertEquals(items.size(), seen.size());
    }

    @Test
    public void shareShowsTheLastSavedImageAndSendsIt() {
        // Share reads AppPaths.lastSavedPath, and the 400 width shows it loaded the picture.
        AppPaths.lastSavedPath = picture.getPath();
        Share_activity share = Robolectric.setupActivity(Share_activity.class);
        assertEquals(400, shown((ImageView) share.findViewById(R.id.imageView)).getWidth());
        share.findViewById(R.id.btnShare).performClick();
        // The chooser wraps an ACTION_SEND intent whose stream is the file URI of the picture.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void myCreationsListsSavedImagesAndATapOpensOneInShare() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), AppPaths.folderName);
        folder.mkdirs();
        // The creation is the 400x300 picture, named in the folder's timestamped pattern.
        File saved = new File(folder, "Blend_20240101120000.png");
        java.nio.file.Files.copy(picture.toPath(), saved.toPath());
        // lastSavedPath is cleared, so a height of 300 in share proves the tapped file is passed
        // in the intent.
        AppPaths.lastSavedPath = null;
        MyCreationActivity creations = Robolectric.setupActivity(MyCreationActivity.class);
        GridView grid = (GridView) creations.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(creations).getNextStartedActivity();
        Share_activity share = Robolectric.buildActivity(Share_activity.class, open).setup().get();
        assertEquals(300, shown((ImageView) share.findViewById(R.id.imageView)).getHeight());
    }
}
