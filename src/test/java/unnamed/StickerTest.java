/*
 * Robolectric tests that drive the overlay, mirror and sticker editors through clicks on buttons,
 * tabs and grid items and through synthetic touch events. They then check the StickerView's
 * sticker list and selection, which are read by field name through reflection. setUp writes a
 * 300x300 gray PNG, installs the assets and reloads the sticker items into the static
 * Splash.frameItems with Splash.counter at zero. start then launches an activity with that
 * picture's path as an extra. The activities read and change those static Splash fields, so each
 * test relies on setUp resetting them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nortetec.doubleexposure.AppTestSupport;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.activity.MirrorActivity;
import nortetec.doubleexposure.activity.OverlayActivity;
import nortetec.doubleexposure.activity.StickerActivity;
import nortetec.doubleexposure.lib.stickerview.StickerView;
import nortetec.doubleexposure.splash.Splash;

/** Stickers and text stickers in the overlay, mirror and sticker editors (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Path of the gray picture written in setUp; start hands it to every activity under test.
     */
    File picture;

    /** The host's part and Splash's first run: storage, permissions, a picture, installed stickers. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.grantStorage();
        // AsyncTask bodies now run synchronously on the calling thread; their onPostExecute still
        // goes through the main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        picture = new File(app.getCacheDir(), "picture.png");
        AppTestSupport.save(bitmap, picture);
        // Assets are installed before loadFrames so the reloaded items include the installed
        // stickers; the overlay test expects six of them in its grid.
        AssetUtils.setupAssets(app);
        Splash.frameItems = FrameRepository.loadFrames(app);
        // The counter is static and counts selected grid items, so a value left over from another
        // test would change when the ten-sticker limit is hit.
        Splash.counter = 0;
    }

    static void idle() {
        // Runs every task queued on the main looper now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T start(Class<T> type, String key) {
        // The extra key differs by screen: the overlay editor takes Constants.EXTRA_SAVED_IMAGE,
        // while the mirror and sticker editors are started with "imgList".
        Intent intent = new Intent(app, type).putExtra(key, picture.getPath());
        // setup() takes the activity through create, start, resume and making it visible; the
        // idle() after it runs work those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static List<Sticker> stickers(StickerView view) {
        // Looked up by field name at run time, so renaming the field in StickerView breaks these
        // tests only when they run.
        return ReflectionHelpers.getField(view, "stickers");
    }

    static Sticker selected(StickerView view) {
        // The currently selected sticker; the tests expect null after a tap on empty space or a
        // delete.
        return ReflectionHelpers.getField(view, "handlingSticker");
    }

    /** Sends a gesture event; each (x, y) pair is one finger. */
    static void touch(View view, int action, float... xy) {
        // Two floats per finger: tap passes two values for one pointer, and the pinch passes four
        // for two; an odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second finger of the pinch has id 1, matching
            // the pointer index 1 encoded into its POINTER_DOWN and POINTER_UP actions.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are 0, and the x and y precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(View view, float x, float y) {
        // No MOVE between down and up, so the view sees a tap at one spot rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** One finger down at (x, y), moved by (dx, dy), lifted there. */
    static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // A single MOVE jumps straight to the end point, so the view sees the whole (dx, dy)
        // offset in one step.
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static float[] center(Sticker sticker) {
        return sticker.getMappedCenter();
    }

    static GridView stickerGrid(Activity activity) {
        // Drains queued work first, so the panel opened by the preceding click has set up its grid
        // before the grid is looked up and its children are read.
        idle();
        return (GridView) activity.findViewById(R.id.gridView);
    }

    static void clickItem(GridView grid, int position) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible one; with nothing scrolled, position 3 is child 3. The position doubles as
        // the id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    static View page(FragmentActivity activity, int position) {
        // Searches only the fragments the manager already holds, so a page not yet created ends in
        // the AssertionError; the tests switch to pages 2 and 3 with textTab before reading them.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextStickerFragment && FragmentPagerItem.getPosition(fragment.getArguments()) == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no text page " + position);
    }

    static void textTab(Activity activity, int position) {
        ((SmartTabLayout) activity.findViewById(R.id.viewpagertextsticker)).getTabAt(position).performClick();
        idle();
    }

    /** The sticker view as captured: locked, so no frame is drawn. */
    static Bitmap capture(StickerView view) {
        // Unlocked again right after drawing, so later taps and drags meet the view in its usual
        // state.
        view.setLocked(true);
        // The bitmap is the view's laid-out size; an unlaid view with zero width would make
        // createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.setLocked(false);
        return bitmap;
    }

    @Test
    public void overlayStickerPanelChecksTwoAndCrossCancels() {
        OverlayActivity activity = start(OverlayActivity.class, Constants.EXTRA_SAVED_IMAGE);
        StickerView stickerView = (StickerView) activity.findViewById(R.id.sticker_view);
        TextView count = (TextView) activity.findViewById(R.id.stickerCount);

        activity.findViewById(R.id.btnSticker).performClick();
        GridView grid = stickerGrid(activity);
        // Six items come from the stickers installed in setUp.
        assertEquals(6, grid.getCount());
        clickItem(grid, 0);
        clickItem(grid, 3);
        // Each clicked item is counted, so two clicks show "2" before anything is added to the
        // view.
        assertEquals("2", count.getText().toString());
        // Check adds every selected item as a sticker and closes the panel.
        activity.findViewById(R.id.stickerCheck).performClick();
        assertEquals(2, stickers(stickerView).size());
        assertEquals(View.GONE, activity.findViewById(R.id.stickerFullLayout).getVisibility());

        activity.findViewById(R.id.btnSticker).performClick();
        grid = stickerGrid(activity);
        clickItem(grid, 1);
        assertEquals("1", count.getText().toString());
        // Cross discards the pending pick: the view keeps its two stickers, the count goes back to
        // 0 and no item stays selected.
        activity.findViewById(R.id.stickerCross).performClick();
        assertEquals(2, stickers(stickerView).size());
        assertEquals("0", count.getText().toString());
        for (StickerItem item : Splash.frameItems) {
            assertFalse(item.isSelected());
        }
    }

    @Test
    public void mirrorStickerPanelRefusesAnEleventh() throws Exception {
        File emoji = new File(AssetUtils.getAppFolder(app), "stickers/emoji");
        // Five copies of one emoji bring the installed set from six to eleven items, one more than
        // the limit.
        for (int i = 0; i < 5; i++) {
            Files.copy(new File(emoji, "sticker_1.png").toPath(), new File(emoji, "extra_" + i + ".png").toPath());
        }
        // Reloaded because setUp loaded the items before the copies existed.
        Splash.frameItems = FrameRepository.loadFrames(app);
        MirrorActivity activity = start(MirrorActivity.class, "imgList");
        StickerView stickerView = (StickerView) activity.findViewById(R.id.sticker_view);

        // The Sticker tab of the bottom strip opens the panel.
        ((SmartTabLayout) activity.findViewById(R.id.viewPagerBottomTab)).getTabAt(3).performClick();
        idle();
        GridView grid = stickerGrid(activity);
        assertEquals(11, grid.getCount());
        for (int i = 0; i < 11; i++) {
            clickItem(grid, i);
        }
        // The eleventh click is refused with a toast, and the counter stays at the limit of 10.
        assertEquals("Can't select more than 10 sticker.", ShadowToast.getTextOfLatestToast());
        assertEquals(10, Splash.counter);
        // Item 4 is already selected, so clicking it again deselects it and the count drops to 9.
        clickItem(grid, 4);
        assertEquals("9", ((TextView) activity.findViewById(R.id.stickerCount)).getText().toString());
        activity.findViewById(R.id.stickerCheck).performClick();
        assertEquals(9, stickers(stickerView).size());
        // Check adds the nine picks and resets the shared counter to 0.
        assertEquals(0, Splash.counter);

        // Over the mirror panels a sticker drags and its icon deletes it; a drag beside it moves the panels.
        Sticker top = stickers(stickerView).get(8);
        float[] c = center(top);
        drag(stickerView, c[0], c[1], 40, 30);
        // Only the vertical move is asserted in this test.
        assertEquals(c[1] + 30, center(top)[1], 0.5);
        float[] corners = top.getMappedCorners();
        // corners[0] and corners[1] are the left-top corner, where the delete icon sits.
        tap(stickerView, corners[0], corners[1]);
        assertEquals(8, stickers(stickerView).size());
        ImageView panel = (ImageView) activity.findViewById(R.id.imageView1);
        // Copied, so the comparison keeps the state from before the drag even if the view later
        // changes the matrix it returned.
        Matrix before = new Matrix(panel.getImageMatrix());
        // The drag starts at (5, 5), beside the stickers, so it falls through to the mirror panels
        // and should change their image matrix.
        drag(stickerView, 5, 5, 20, 10);
        assertNotEquals(before, panel.getImageMatrix());
    }

    @Test
    public void overlayTextPanelAddsThenEditsInPlaceThenDeletes() {
        OverlayActivity activity = start(OverlayActivity.class, Constants.EXTRA_SAVED_IMAGE);
        StickerView stickerView = (StickerView) activity.findViewById(R.id.sticker_view);
        EditText input = (EditText) activity.findViewById(R.id.addTxtEditText);

        activity.findViewById(R.id.btnText).performClick();
        idle();
        input.setText("Hello");
        // Text page 1 is the font list, and its child 1 is labelled "serif".
        RecyclerView fonts = (RecyclerView) page(activity, 1);
        assertEquals("serif", ((TextView) fonts.getChildAt(1)).getText().toString());
        fonts.getChildAt(1).performClick();
        textTab(activity, 2);
        // Item 2 of the colour page (page 2) and, below, item 3 of the background colour grid on
        // page 3 are the picks the pixel checks then look for.
        clickItem((GridView) page(activity, 2), 2);
        textTab(activity, 3);
        clickItem((GridView) page(activity, 3).findViewById(R.id.gridBackgroundColor), 3);
        // Called directly with a null View, in the same way a click handler would call it.
        activity.addTextSticker(null);

        assertEquals(1, stickers(stickerView).size());
        TextSticker sticker = (TextSticker) stickers(stickerView).get(0);
        assertEquals("Hello", sticker.getText());
        assertSame(Typeface.create("serif", Typeface.NORMAL), sticker.getTypeface());
        float[] c = sticker.getMappedCorners();
        Bitmap shot = capture(stickerView);
        // c[1] is the top y and c[7] a bottom y, so their mean is the middle row; 3 px in from the
        // left edge the pixel is expected to be the background colour 0xFFFF9800.
        assertEquals(0xFFFF9800, shot.getPixel((int) c[0] + 3, (int) (c[1] + c[7]) / 2));
        boolean red = false;
        // Scans the middle row from the left edge to the right edge, c[0] to c[2], for at least
        // one pixel of the red text.
        for (int x = (int) c[0]; x < c[2]; x++) {
            red |= shot.getPixel(x, (int) (c[1] + c[7]) / 2) == Color.RED;
        }
        assertTrue(red);

        // A tap on the sticker loads it into the panel; applying edits it in place.
        tap(stickerView, center(sticker)[0], center(sticker)[1]);
        assertEquals("Hello", input.getText().toString());
        input.setText("Bye");
        activity.addTextSticker(null);
        assertEquals(1, stickers(stickerView).size());
        // The same object now holds "Bye" and the count is still 1, so the sticker was edited in
        // place rather than replaced.
        assertEquals("Bye", sticker.getText());

        // The delete icon at the left-top corner removes it and clears the selection.
        c = sticker.getMappedCorners();
        tap(stickerView, c[0], c[1]);
        assertTrue(stickers(stickerView).isEmpty());
        assertNull(selected(stickerView));
        // The activity's own reference to the edited sticker is cleared as well as the view's
        // selection.
        assertNull(ReflectionHelpers.getField(activity, "selectedTextSticker"));
    }

    @Test
    public void textureBackgroundAndOpacityPercentages() {
        OverlayActivity activity = start(OverlayActivity.class, Constants.EXTRA_SAVED_IMAGE);
        StickerView stickerView = (StickerView) activity.findViewById(R.id.sticker_view);
        activity.findViewById(R.id.btnText).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.addTxtEditText)).setText("Wood");
        textTab(activity, 3);
        View adjust = page(activity, 3);
        ((SeekBar) adjust.findViewById(R.id.seekTextOpacity)).setProgress(50);
        ((SeekBar) adjust.findViewById(R.id.seekBackgroundOpacity)).setProgress(20);
        clickItem((GridView) adjust.findViewById(R.id.gridBackgroundTexture), 0);
        // Picking a texture sets the static background type to 1.
        assertEquals(1, TextStickerFragment.backgroundType);
        activity.addTextSticker(null);

        TextSticker sticker = (TextSticker) stickers(stickerView).get(0);
        assertEquals(128, sticker.getAlpha());
        BitmapDrawable background = ReflectionHelpers.getField(sticker, "drawable");
        assertEquals(51, background.getAlpha());
        // The pixel at (1, 1) of the background bitmap is the texture's own colour.
        assertEquals(0xFF8D6E63, background.getBitmap().getPixel(1, 1));
    }

    @Test
    public void stickerActivityTapsAddAndGesturesMoveScaleDelete() {
        StickerActivity activity = start(StickerActivity.class, "imgList");
        StickerView view = (StickerView) activity.findViewById(R.id.sticker_view);
        ((SmartTabLayout) activity.findViewById(R.id.viewPagerBottomTab)).getTabAt(1).performClick();
        idle();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.recyclerViewSticker);
        // Thumbnail taps add stickers at once, with no check step.
        strip.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        strip.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        assertEquals(2, stickers(view).size());
        // Index 1 is the later one, drawn on top.
        Sticker top = stickers(view).get(1);

        // (2, 2) lies off both stickers, so the tap clears the selection.
        tap(view, 2, 2);
        assertNull(selected(view));
        float[] c = center(top);
        tap(view, c[0], c[1]);
        assertSame(top, selected(view));

        drag(view, c[0], c[1], 40, 30);
        assertEquals(c[0] + 40, center(top)[0], 0.5);
        assertEquals(c[1] + 30, center(top)[1], 0.5);

        // Constrained: a drag far out stops with the centre on the edge.
        c = center(top);
        // 5000 px is far past the right edge, so the move stops with the centre exactly on the
        // edge at x equal to the view width.
        drag(view, c[0], c[1], 5000, 0);
        assertEquals(view.getWidth(), center(top)[0], 0.5);

        // Two fingers moving apart to twice their distance double the size.
        c = center(top);
        // Fingers start 20 px apart around the centre, and the second finger's down carries
        // pointer index 1 in the action bits.
        touch(view, MotionEvent.ACTION_DOWN, c[0] - 10, c[1]);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0] - 10, c[1], c[0] + 10, c[1]);
        // Both fingers move out to 40 px apart, twice the starting distance, so the scale doubles.
        touch(view, MotionEvent.ACTION_MOVE, c[0] - 20, c[1], c[0] + 20, c[1]);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0] - 20, c[1], c[0] + 20, c[1]);
        touch(view, MotionEvent.ACTION_UP, c[0] - 20, c[1]);
        float[] corners = top.getMappedCorners();
        // The mapped width should equal twice the sticker's own width, so the sticker must have
        // been at scale 1 before the pinch.
        assertEquals(2 * top.getWidth(), corners[2] - corners[0], 0.5);

        corners = top.getMappedCorners();
        // Tapping the delete icon at the left-top corner removes the sticker and leaves nothing
        // selected.
        tap(view, corners[0], corners[1]);
        assertEquals(1, stickers(view).size());
        assertNull(selected(view));
    }
}
