package nortetec.doubleexposure.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nortetec.doubleexposure.AppTestSupport;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.lib.TouchImageView;
import nortetec.doubleexposure.splash.Share_activity;
import unnamed.AppPaths;
import unnamed.AssetUtils;

/** The mirror editor (job 6), opened as Splash opens it, on a picture of four coloured quadrants. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    static final int R_ = Color.RED, G = Color.GREEN, B = Color.BLUE, Y = Color.YELLOW;
    /** The quadrant colours (top left, top right, bottom left, bottom right) each flip brings to the top left. */
    static final int[] FLIPPED_TOP_LEFT = {R_, G, B, Y};
    Application app = RuntimeEnvironment.getApplication();
    MirrorActivity activity;

    @Before
    public void setUp() throws Exception {
        // The host's part: mounted storage, the picked picture, the frames Splash copies on first run.
        AppTestSupport.grantStorage();
        File file = AppTestSupport.quadrantPicture();
        AssetUtils.copyAssetFolder(app, "MirrorFrame", "MirrorFrame");
        activity = Robolectric.buildActivity(MirrorActivity.class,
                new Intent(app, MirrorActivity.class).putExtra("imgList", file.getPath())).setup().get();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tapItem(int recyclerId, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(recyclerId);
        recycler.scrollToPosition(position);
        idle(0);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        (item.hasOnClickListeners() ? item : item.findViewById(R.id.imageView)).performClick();
        idle(0);
    }

    void tapTab(int position) {
        ((SmartTabLayout) activity.findViewById(R.id.viewPagerBottomTab)).getTabAt(position).performClick();
        idle(200);
    }

    Bitmap capture() {
        View view = activity.findViewById(R.id.captureLayout);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colours of a row of the capture at y, sampled at the middle of each of the equal parts. */
    static int[] row(Bitmap capture, float y, int parts) {
        int[] colours = new int[parts];
        for (int i = 0; i < parts; i++) {
            colours[i] = capture.getPixel((int) ((i + 0.5f) * capture.getWidth() / parts), (int) (y * capture.getHeight()));
        }
        return colours;
    }

    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40 + dx, 40 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40 + dx, 40 + dy, 0));
    }

    /** Where the matrix puts the image's corner (0, 0) and its opposite corner. */
    static float[] corners(TouchImageView view) {
        float[] points = {0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight()};
        view.getImageMatrix().mapPoints(points);
        return points;
    }

    @Test
    public void mirrorModesFramesAndDone() throws Exception {
        // The capture is square; mode 1 shows the picture (fitted in the left half) and its
        // left-right flip in the right half.
        Bitmap capture = capture();
        assertEquals(capture.getWidth(), capture.getHeight());
        tapItem(R.id.recyclerViewMirror, 1);
        capture = capture();
        assertArrayEquals(new int[]{R_, G, G, R_}, row(capture, 0.45f, 4));
        assertArrayEquals(new int[]{B, Y, Y, B}, row(capture, 0.55f, 4));

        // Dragging the left half moves the right half the other way across, the same way down.
        TouchImageView left = (TouchImageView) activity.findViewById(R.id.imageView1);
        TouchImageView right = (TouchImageView) activity.findViewById(R.id.imageView2);
        float[] leftBefore = corners(left), rightBefore = corners(right);
        drag(left, 20, 10);
        assertArrayEquals(new float[]{20, 10, 20, 10}, diff(corners(left), leftBefore), 0.01f);
        assertArrayEquals(new float[]{-20, 10, -20, 10}, diff(corners(right), rightBefore), 0.01f);

        // Stacked mode 3: the picture above, its upside-down flip below.
        tapItem(R.id.recyclerViewMirror, 3);
        capture = capture();
        assertArrayEquals(new int[]{R_, G}, row(capture, 0.15f, 2));
        assertArrayEquals(new int[]{B, Y}, row(capture, 0.35f, 2));
        assertArrayEquals(new int[]{B, Y}, row(capture, 0.65f, 2));
        assertArrayEquals(new int[]{R_, G}, row(capture, 0.85f, 2));

        // Grid mode 5: four copies, each flipped against its neighbours.
        tapItem(R.id.recyclerViewMirror, 5);
        capture = capture();
        assertArrayEquals(new int[]{R_, G, G, R_}, row(capture, 0.2f, 4));
        assertArrayEquals(new int[]{B, Y, Y, B}, row(capture, 0.3f, 4));
        assertArrayEquals(new int[]{B, Y, Y, B}, row(capture, 0.7f, 4));
        assertArrayEquals(new int[]{R_, G, G, R_}, row(capture, 0.8f, 4));

        // 3D: the first visit shows the first shape; the third has four panels, flipped and not in turn.
        tapTab(1);
        assertArrayEquals(new int[]{G, R_, R_, G}, row(capture(), 0.45f, 4));
        tapItem(R.id.recyclerViewMirror3D, 2);
        assertArrayEquals(new int[]{G, R_, R_, G, G, R_, R_, G}, row(capture(), 0.46f, 8));

        // A frame lies over the capture: its border at the edge, the panels seen through its middle.
        tapTab(5);
        tapItem(R.id.recyclerViewMirrorFrame, 0);
        AppTestSupport.waitFor(() -> ((ImageView) activity.findViewById(R.id.frameImage)).getDrawable() != null);
        capture = capture();
        assertEquals(0xFFD32F2F, capture.getPixel(2, capture.getHeight() / 2));
        assertArrayEquals(new int[]{G, R_, R_, G, G, R_, R_, G}, row(capture, 0.46f, 8));

        // Done saves the capture into the creations folder and opens the share screen.
        EditorsTest.checkFailedSaves(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        File saved = new File(AppPaths.lastSavedPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), AppPaths.folderName), saved.getParentFile());
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(capture.getWidth(), image.getWidth());
        assertClose(0xFFD32F2F, image.getPixel(2, image.getHeight() / 2));
        assertClose(R_, image.getPixel(image.getWidth() * 3 / 16, (int) (image.getHeight() * 0.46f)));
        assertEquals(Share_activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static float[] diff(float[] a, float[] b) {
        float[] d = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i] - b[i];
        }
        return d;
    }

    static void assertClose(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), distance < 60);
    }

    /** The colour the panel's image has in its top left corner tells how it is flipped. */
    static int topLeft(View view) {
        return ((BitmapDrawable) ((TouchImageView) view).getDrawable()).getBitmap().getPixel(10, 10);
    }

    @Test
    public void eachModeChoosesItsLayoutAndFlips() {
        // Per mode: the two panels (top/left first), or the four grid cells in reading order,
        // as the colour each one's top left corner shows.
        int[][] expected = {{R_}, {R_, G}, {G, R_}, {R_, B}, {B, R_}, {R_, G, B, Y}, {G, R_, Y, B}, {B, Y, R_, G},
                {Y, B, G, R_}, {R_, R_}, {R_, R_}, {R_, Y}, {R_, Y}, {G, R_, G, R_}, {R_, G, G, R_}, {G, R_, R_, G},
                {R_, G, R_, G}};
        int[] panels = {R.id.imageView1, R.id.imageView2};
        int[] cells = {R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
        LinearLayout twoImages = (LinearLayout) activity.findViewById(R.id.mainFrameLayout);
        for (int mode = 0; mode < expected.length; mode++) {
            tapItem(R.id.recyclerViewMirror, mode);
            boolean grid = expected[mode].length == 4;
            assertEquals(grid ? View.GONE : View.VISIBLE, twoImages.getVisibility());
            assertEquals(grid ? View.VISIBLE : View.GONE, activity.findViewById(R.id.mainLayout1).getVisibility());
            assertEquals(mode == 0 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
            if (!grid) {
                boolean stacked = mode == 3 || mode == 4 || mode == 10 || mode == 12;
                assertEquals("mode " + mode, stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, twoImages.getOrientation());
            }
            int[] ids = grid ? cells : panels;
            for (int i = 0; i < expected[mode].length; i++) {
                assertEquals("mode " + mode + " panel " + i, expected[mode][i], topLeft(activity.findViewById(ids[i])));
            }
        }
    }

    /** dst shows src's view content flipped as given: corner c of src's image lands where the flip puts it. */
    static void assertMirrored(TouchImageView src, TouchImageView dst, boolean h, boolean v) {
        float[] s = corners(src), d = corners(dst);
        float w = src.getWidth(), ht = src.getHeight();
        // dst's image is src's flipped, so its corner (0, 0) is src's opposite corner on a flipped axis.
        float[] expected = {h ? w - s[2] : s[0], v ? ht - s[3] : s[1], h ? w - s[0] : s[2], v ? ht - s[1] : s[3]};
        assertArrayEquals(expected, d, 0.01f);
    }

    @Test
    public void touchedPanelsCarryTheirMatrixMirroredToTheOthers() {
        // Grid mode 5 (flips by column and row), with the touched cell zoomed before the drag.
        tapItem(R.id.recyclerViewMirror, 5);
        TouchImageView[] cells = new TouchImageView[4];
        int[] ids = {R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
        for (int i = 0; i < 4; i++) {
            cells[i] = (TouchImageView) activity.findViewById(ids[i]);
        }
        Matrix zoomed = new Matrix(cells[1].getImageMatrix());
        zoomed.postScale(2f, 2f);
        cells[1].setImageMatrix(zoomed);
        drag(cells[1], -15, 25);
        assertMirrored(cells[1], cells[0], true, false);
        assertMirrored(cells[1], cells[3], false, true);
        assertMirrored(cells[1], cells[2], true, true);

        // Grid mode 14 flips left-right only: the diagonal cell is a plain copy.
        tapItem(R.id.recyclerViewMirror, 14);
        drag(cells[2], 30, -5);
        assertMirrored(cells[2], cells[1], false, false);
        assertMirrored(cells[2], cells[3], true, false);

        // Four-panel 3D shape: panels of the same parity copy, the others mirror.
        tapTab(1);
        tapItem(R.id.recyclerViewMirror3D, 3);
        TouchImageView[] shapes = {(TouchImageView) activity.findViewById(R.id.shapeImageView1),
                (TouchImageView) activity.findViewById(R.id.shapeImageView2),
                (TouchImageView) activity.findViewById(R.id.shapeImageView3),
                (TouchImageView) activity.findViewById(R.id.shapeImageView4)};
        drag(shapes[1], 12, 7);
        assertMirrored(shapes[1], shapes[0], true, false);
        assertMirrored(shapes[1], shapes[3], false, false);
        assertMirrored(shapes[1], shapes[2], true, false);
    }
}
