/*
 * Drives the pick, crop and blend screens end to end under Robolectric, with a local content
 * provider that serves gallery files by path. setUp runs background tasks inline and clears the
 * static bitmaps that the screens hand to one another, so no test inherits a picture from an
 * earlier one. Each flow feeds a pick result, presses the crop screen's menu done and then checks
 * pixel colours of the 400x300 quadrant picture after cropping and rotation, or drives the blend
 * screen's overlays and seek bars.
 */
package nortetec.doubleexposure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import nortetec.doubleexposure.AppTestSupport;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.Splash;
import unnamed.AppData;
import unnamed.AssetUtils;
import unnamed.Constants;

/** Crop and blend editor (jobs 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class CropBlendTest {
    /**
     * These are the quadrant colours of AppTestSupport.quadrants, named by the corner they start
     * in before any rotation.
     */
    static final int TL = Color.RED, TR = Color.GREEN, BL = Color.BLUE, BR = Color.YELLOW;
    HttpServer server;
    File picture;

    /** The phone's gallery: content://gallery/PATH answers the DATA column and the file itself. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor always has the DATA column but gets a row only when the file exists. A
         * missing file therefore yields an empty cursor, which the screens report as an unreadable
         * pick.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (new File(uri.getPath()).exists()) {
                cursor.addRow(new Object[] {uri.getPath()});
            }
            return cursor;
        }
        /**
         * The same path is served read-only as a file descriptor, so a screen that opens the URI
         * as a stream reads the same picture.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The host's part: storage, permissions, promo server, gallery, background tasks run inline. */
    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.prepareHost();
        // AsyncTask work now runs on the calling thread, so its results are already posted when
        // idle() drains the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The provider is registered under the authority gallery, which galleryUri builds into its
        // URIs.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        picture = AppTestSupport.quadrantPicture();
        // The blend asset folder is copied before any blend screen starts, because startBlend
        // launches that screen directly.
        AssetUtils.copyAssetFolder(RuntimeEnvironment.getApplication(), "blend", "blend");
        // Statics survive between tests in one JVM, so a bitmap left by an earlier test could
        // otherwise pass an assertion that this test's own crop should have satisfied.
        Splash.sharedBitmap = null;
        BlendActivity.sourceBitmap = null;
    }

    @After
    public void tearDown() {
        // prepareHost returns null when promo.base names another server, so there may be nothing
        // to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    public static Uri galleryUri(File file) {
        return Uri.parse("content://gallery" + file.getPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The gesture is one down, one move and one up at times 0, 10 and 20 ms. A drag to the same
     * point still sends a move, which tests use to select an overlay.
     */
    static void drag(View view, float x, float y, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Each entry is {x, y, expected colour}, and the failure message names the pixel that differs.
     */
    static void assertColours(Bitmap b, int[][] pointColours) {
        for (int[] p : pointColours) {
            assertEquals("pixel " + p[0] + "," + p[1], p[2], b.getPixel(p[0], p[1]));
        }
    }

    /** Crops the picked image through the crop screen's user steps; returns the crop screen. */
    static <T extends Activity> T cropAndDone(Class<T> type, Intent intent, int rotateId) {
        // The crop image loads on start, so the looper is drained before rotating. A rotateId of 0
        // skips rotation.
        T crop = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        if (rotateId != 0) {
            crop.findViewById(rotateId).performClick();
        }
        // Menu done produces Splash.sharedBitmap and starts or answers the next screen, and the
        // second idle lets that posted work finish.
        shadowOf(crop).clickMenuItem(R.id.menu_done);
        idle();
        return crop;
    }

    @Test
    public void pickedPictureIsCroppedSquareAndRotatedIntoTheBlendEditor() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.findViewById(R.id.img_blend).performClick();
        // The blend tile opens a picker, and answering it with a gallery URI makes the splash
        // start the crop screen.
        Intent pick = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri(picture)));
        Intent cropIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        // rotateId is rightRotate here, so the crop is taken from the picture after it is turned
        // right.
        CropActivity crop = cropAndDone(CropActivity.class, cropIntent, R.id.rightRotate);

        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(BlendActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(crop.isFinishing());
        // Turned right: blue top left, red top right; the square is the middle of the 300x400.
        Bitmap cropped = Splash.sharedBitmap;
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        assertColours(cropped, new int[][] {{5, 5, BL}, {295, 5, TL}, {5, 295, BR}, {295, 295, TR}});
    }

    /** Aspect window, left rotation and a drag past the edge: the window stops at the image's edge. */
    @Test
    public void cropWindowStaysSquareAndInsideTheRotatedImage() {
        // CropActivity reads its picture from AppData.selectedImageUri here, with no intent extra.
        AppData.selectedImageUri = Uri.fromFile(picture);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        idle();
        crop.findViewById(R.id.leftRotate).performClick();
        // The drag goes far past the bottom, so the 300-high window is clamped to the last 300 of
        // 400 rows, that is rows 100 to 400.
        drag(crop.findViewById(R.id.cropImgView), 100, 100, 100, 5000);
        shadowOf(crop).clickMenuItem(R.id.menu_done);
        idle();

        // Turned left (300x400: green over red on the left), window at rows 100 to 400.
        Bitmap cropped = Splash.sharedBitmap;
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        // The boundary between the upper and lower colours is image row 200, which is crop row 200
        // - 100 = 100. Rows 95 and 105 straddle it only if the window stopped exactly at the
        // image's bottom edge.
        assertColours(cropped, new int[][] {{5, 95, TR}, {5, 105, TL}, {295, 95, BR}, {295, 105, BL}});
    }

    /** Both crop screens show the error in their own window (an application context has none). */
    @Test
    public void unreadablePictureShowsTheSdcardErrorAndOkClosesTheScreen() {
        File missing = new File(picture.getParent(), "missing.png");
        AppData.selectedImageUri = Uri.fromFile(missing);
        // BackImgCropActivity takes its path from EXTRA_IMAGE_PATH, and CropActivity takes it from
        // AppData; both name a file that does not exist.
        Intent back = new Intent().putExtra(Constants.EXTRA_IMAGE_PATH, missing.getPath());
        for (ActivityController<?> screen : new ActivityController<?>[] {
                Robolectric.buildActivity(CropActivity.class), Robolectric.buildActivity(BackImgCropActivity.class, back)}) {
            Activity crop = screen.setup().get();
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(crop.getString(R.string.sdcard_error), shadowOf(dialog).getMessage().toString());
            // The dialog's context may be a wrapper, so the loop follows getBaseContext until it
            // reaches an Activity or a context that wraps nothing.
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            assertSame(crop, owner);
            // Pressing OK must finish the screen, not only dismiss the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(crop.isFinishing());
        }
    }

    BlendActivity startBlend() {
        // The blend screen starts from Splash.sharedBitmap, so a square quadrant picture placed
        // there skips the pick and crop steps.
        Splash.sharedBitmap = AppTestSupport.quadrants(300, 300);
        BlendActivity blend = Robolectric.buildActivity(BlendActivity.class).setup().get();
        idle();
        return blend;
    }

    /**
     * relSave keeps one child even with no overlay, so overlays start at index 1. Each overlay is
     * a layout whose child 0 shows the source picture and whose child 1 shows the faded overlay.
     */
    static ViewGroup overlayLayout(BlendActivity blend, int index) {
        return (ViewGroup) ((ViewGroup) blend.findViewById(R.id.relSave)).getChildAt(index);
    }

    @Test
    public void blendShowsFadedOverlayOverFrameAndSavesTheComposition() throws Exception {
        BlendActivity blend = startBlend();
        ImageView frame = blend.findViewById(R.id.frameImage);
        // waitFor idles the looper between checks until the frame image is set.
        AppTestSupport.waitFor(() -> frame.getDrawable() != null);
        Bitmap frameDrawn = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(frameDrawn));
        // The frame view is drawn into a bitmap and sampled a quarter in, where the frame's own
        // colour must show.
        assertEquals(0xFFFF9800, frameDrawn.getPixel(frame.getWidth() / 4, frame.getHeight() / 4));
        ViewGroup layout = overlayLayout(blend, 1);
        ImageView overlay = (ImageView) layout.getChildAt(1);
        // A new overlay starts at image alpha 125 of 255.
        assertEquals(125, overlay.getImageAlpha());
        Bitmap faded = bitmapOf(overlay);
        // The fade runs across the width: the leftmost column is fully transparent and the centre
        // fully opaque.
        assertEquals(0, Color.alpha(faded.getPixel(0, faded.getHeight() / 2)));
        assertEquals(255, Color.alpha(faded.getPixel(faded.getWidth() / 2, faded.getHeight() / 2)));

        // A drag of 30 right and 10 down must move the layout by exactly 30 in x.
        drag(layout, 50, 50, 80, 60);
        assertEquals(30f, layout.getTranslationX(), 0.01f);
        // Touching a layout makes it current: the static overlayView and sourceBitmap now refer to
        // its views, and the seek bars act on them.
        assertSame(overlay, BlendActivity.overlayView);
        assertSame(bitmapOf((ImageView) layout.getChildAt(0)), BlendActivity.sourceBitmap);
        // Border progress 55 gives image alpha 200.
        BlendActivity.borderSeekBar.setProgress(55);
        assertEquals(200, overlay.getImageAlpha());
        // Opacity progress is written as the content description and sets the fade width in
        // pixels. With 20, pixel 10 gets 255 * 10 / 20 = 127.5, truncated to 127.
        BlendActivity.opacitySeekBar.setProgress(20);
        assertEquals("20", overlay.getContentDescription());
        assertEquals(127, Color.alpha(bitmapOf(overlay).getPixel(10, faded.getHeight() / 2)));

        // Item 0: gallery, then crop, and the crop becomes the background.
        RecyclerView strip = blend.findViewById(R.id.recyclerView);
        // Strip item 0 opens the gallery, and the picked file's DATA path is passed on as
        // EXTRA_IMAGE_PATH to BackImgCropActivity.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent pick = shadowOf(blend).getNextStartedActivity();
        shadowOf(blend).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri(picture)));
        Intent cropIntent = shadowOf(blend).getNextStartedActivity();
        assertEquals(picture.getPath(), cropIntent.getStringExtra(Constants.EXTRA_IMAGE_PATH));
        // The crop screen returns RESULT_OK with no data, so the blend screen must take the crop
        // from Splash.sharedBitmap and show that very bitmap as the frame.
        BackImgCropActivity crop = cropAndDone(BackImgCropActivity.class, cropIntent, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(blend).receiveResult(cropIntent, Activity.RESULT_OK, null);
        assertSame(Splash.sharedBitmap, bitmapOf(frame));
        idle();

        // Done writes the composition to the file named by EXTRA_SAVED_IMAGE, which must be
        // square, and opens the overlay editor. The editor must start on that file without
        // finishing.
        shadowOf(blend).clickMenuItem(R.id.menu_done);
        Intent open = shadowOf(blend).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), open.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(open.getStringExtra(Constants.EXTRA_SAVED_IMAGE));
        assertEquals(saved.getWidth(), saved.getHeight());
        OverlayActivity overlayActivity = Robolectric.buildActivity(OverlayActivity.class, open).setup().get();
        assertFalse(overlayActivity.isFinishing());
    }

    @Test
    public void opacityBarFadesTheShownOverlayBeforeAnyTouchAndNeverByZero() {
        BlendActivity blend = startBlend();
        // No drag comes first, so the overlay shown at start must already be current for the bar
        // to reach it.
        ImageView overlay = (ImageView) overlayLayout(blend, 1).getChildAt(1);
        BlendActivity.opacitySeekBar.setProgress(30);
        assertEquals("30", overlay.getContentDescription());
        // Progress 0 is raised to 1, as the description shows. The fade is then one pixel wide, so
        // pixel 0 is transparent and pixel 1 opaque, and the bar stays usable.
        BlendActivity.opacitySeekBar.setProgress(0);
        assertTrue(BlendActivity.opacitySeekBar.isEnabled());
        Bitmap faded = bitmapOf(overlay);
        assertEquals("1", overlay.getContentDescription());
        assertEquals(0, Color.alpha(faded.getPixel(0, 100)));
        assertEquals(255, Color.alpha(faded.getPixel(1, 100)));
    }

    /** A screen restored without its crop: the bars find no overlay, a bitmap-less crop result adds none. */
    @Test
    public void withoutAnOverlayTheBarsAndAnEmptyCropResultDoNothing() {
        // setUp left Splash.sharedBitmap null, so the screen starts with only relSave's first
        // child and no current overlay.
        BlendActivity blend = Robolectric.buildActivity(BlendActivity.class).setup().get();
        idle();
        // Moving either bar with no overlay must not fail.
        BlendActivity.borderSeekBar.setProgress(40);
        BlendActivity.opacitySeekBar.setProgress(0);
        blend.findViewById(R.id.photoLayout).performClick();
        Intent pick = shadowOf(blend).getNextStartedActivity();
        shadowOf(blend).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri(picture)));
        // The crop screen never ran, so Splash.sharedBitmap is still null and an OK result with no
        // data must add no layout and start nothing.
        shadowOf(blend).receiveResult(shadowOf(blend).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertNull(shadowOf(blend).getNextStartedActivity());
        assertEquals(1, ((ViewGroup) blend.findViewById(R.id.relSave)).getChildCount());
    }

    /** Photo tab: request 1 (gallery) leads to request 2 (crop), whose result adds an overlay. */
    @Test
    public void photoTabAddsAnotherOverlayAndCancelledPicksOpenNothing() {
        BlendActivity blend = startBlend();
        // A drag to the same point selects the first overlay before the second is added.
        drag(overlayLayout(blend, 1), 10, 10, 10, 10);
        blend.findViewById(R.id.photoLayout).performClick();
        Intent pick = shadowOf(blend).getNextStartedActivity();
        shadowOf(blend).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(blend).getNextStartedActivity());
        // A gallery that answers no row for the pick: the error is told and no crop opens.
        shadowOf(blend).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri(new File("/none.png"))));
        assertNull(shadowOf(blend).getNextStartedActivity());
        assertEquals(blend.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());

        shadowOf(blend).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryUri(picture)));
        Intent cropIntent = shadowOf(blend).getNextStartedActivity();
        assertEquals(BackImgCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        Bitmap first = Splash.sharedBitmap;
        // The crop turned right replaces Splash.sharedBitmap with a new bitmap.
        cropAndDone(BackImgCropActivity.class, cropIntent, R.id.rightRotate);
        assertNotEquals(first, Splash.sharedBitmap);
        shadowOf(blend).receiveResult(cropIntent, Activity.RESULT_OK, null);
        // relSave now holds its first child plus two overlays, and the one just added becomes the
        // current overlay.
        assertEquals(3, ((ViewGroup) blend.findViewById(R.id.relSave)).getChildCount());
        assertSame(BlendActivity.overlayView, overlayLayout(blend, 2).getChildAt(1));

        // The opacity bar fades the added overlay's own picture (turned right: blue top left).
        BlendActivity.opacitySeekBar.setProgress(25);
        Bitmap shown = bitmapOf((ImageView) overlayLayout(blend, 2).getChildAt(1));
        assertEquals(BL, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4));
    }
}
