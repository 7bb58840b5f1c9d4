/*
 * Robolectric tests for the launcher, home and exit screens, run against a local promo server that
 * serves the stub app list. Each test builds an activity, waits for its background loads with
 * waitFor, then checks the grids, the saved lists, the intents it starts, and any toasts or
 * dialogs. Network state comes from the shadowed ConnectivityManager, set through setNetwork or
 * per network type. The static topApps lists of WelcomeActivity and Splash are cleared before
 * every test, so each test starts from empty lists.
 */
package nortetec.doubleexposure.splash;

import static nortetec.doubleexposure.AppTestSupport.texts;
import static nortetec.doubleexposure.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import nortetec.doubleexposure.AppTestSupport;
import nortetec.doubleexposure.R;
import nortetec.doubleexposure.activity.CropBlendTest;
import nortetec.doubleexposure.activity.MirrorActivity;
import nortetec.doubleexposure.activity.StickerActivity;
import promo.PromoServer;
import unnamed.AppItem;
import unnamed.AssetUtils;
import unnamed.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * The promo server returned by prepareHost; tearDown stops it after every test.
     */
    HttpServer server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.prepareHost();
        // Both lists are static, so they keep entries across activity instances; clearing them
        // makes every test load afresh.
        WelcomeActivity.topApps.clear();
        Splash.topApps.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sets the active network reported to the app; passing null means no active network at all.
     */
    static void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Takes the next started intent off the shadow's queue, so repeated calls walk through
     * launches in order; null when nothing else was started.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Blocks until the grid has an adapter with exactly count items, so clicks and item reads
     * never run against a list that is still loading.
     */
    static GridView loadedGrid(Activity activity, int id, final int count) throws Exception {
        final GridView grid = (GridView) activity.findViewById(id);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    @Test
    public void launcherShowsSixAppsThePolicyLinkAndContinues() throws Exception {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        GridView grid = loadedGrid(welcome, R.id.gridView1, 6);
        assertEquals("Photo Frames", ((AppItem) grid.getAdapter().getItem(0)).getAppName());
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("Privacy Policy"));
        // 12 entries: 6 top and 6 bottom, both saved
        assertEquals(6, WelcomeActivity.loadList(context, WelcomeActivity.topPrefKey).size());
        assertEquals("Cartoon Face", WelcomeActivity.loadList(context, WelcomeActivity.bottomPrefKey).get(0).getAppName());

        // Position 1 is the second app entry; the stub list links it to /apps/app2 under
        // serverBase.
        grid.performItemClick(grid, 1, 1);
        Intent open = next(welcome);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(CommonUtils.serverBase + "/apps/app2", open.getDataString());
        welcome.findViewById(R.id.txt_policy).performClick();
        assertEquals(CommonUtils.privacyPolicyUrl, next(welcome).getDataString());
        welcome.findViewById(R.id.txtContinue).performClick();
        assertEquals(Splash.class.getName(), next(welcome).getComponent().getClassName());
        // With a network present, back opens the exit screen; the no-network test below gets a
        // dialog instead.
        welcome.onBackPressed();
        assertEquals(Exit_Activity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void storagePermissionIsAskedAndItsResultToasted() {
        // Denying the permission makes the launcher request it on start, with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(1, shadowOf(welcome).getLastRequestedPermission().requestCode);
        int granted = PackageManager.PERMISSION_GRANTED;
        // One denied result out of two is enough for the Denied toast; only two granted results
        // give the Granted toast.
        welcome.onRequestPermissionsResult(1, new String[2], new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        welcome.onRequestPermissionsResult(1, new String[2], new int[]{granted, granted});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkWelcomeForwardsToSplashAndBackAsksToExit() {
        // No active network at all: the launcher forwards to Splash straight away instead of
        // loading apps.
        setNetwork(null);
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(Splash.class.getName(), next(welcome).getComponent().getClassName());
        welcome.onBackPressed();
        assertEquals("Are You Sure You Want to Exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNetworkNotConnectedShowsTheSavedList() throws Exception {
        // A first run with the network up stores the lists; clearing topApps afterwards forces the
        // next screen to read the stored copy.
        loadedGrid(Robolectric.setupActivity(WelcomeActivity.class), R.id.gridView1, 6);
        WelcomeActivity.topApps.clear();
        // Wi-Fi is reported as available but disconnected, so the app must not fetch and falls
        // back to the saved list.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        GridView grid = loadedGrid(welcome, R.id.gridView1, 6);
        assertEquals("Photo Frames", ((AppItem) grid.getAdapter().getItem(0)).getAppName());
        grid.performItemClick(grid, 0, 0);
        assertEquals(CommonUtils.serverBase + "/apps/app1", next(welcome).getDataString());
    }

    /**
     * On a Wi-Fi-only device a network event comes while the first fetch outlasts the 4 s retry:
     * the retry's fetch adds no duplicates, and closing the screen lets its receiver go.
     */
    @Test
    public void aRetryDuringASlowFetchOnWifiOnlyLeavesSixAppsAndDestroyUnregisters() throws Exception {
        // The stub list with its {base} placeholder filled in, so its links match those the normal
        // promo server gives.
        final byte[] body = new String(Files.readAllBytes(new File("stubs/promo/data/apps.json").toPath()), "UTF-8")
                .replace("{base}", CommonUtils.serverBase).getBytes("UTF-8");
        // release holds every request until countDown, keeping the first fetch in flight; served
        // counts the responses actually sent.
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger served = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets the first and retried requests wait on the latch at the same time; a
        // single thread would serve them one after the other.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.incrementAndGet();
        });
        slow.start();
        // Points the app's list fetch at the slow server instead of the usual one.
        CommonUtils.appListUrl = "http://localhost:" + slow.getAddress().getPort() + "/apps.json";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Only a Wi-Fi network is known; mobile is null, as on a Wi-Fi-only device.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        setNetwork(wifi);

        // setup starts the first fetch, which stays blocked on the latch.
        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Wi-Fi drops for a moment, then comes back.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // A drop broadcast followed by a reconnect broadcast gives the receiver a network event
        // while the first fetch is still pending.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Five seconds of main-looper time passes the 4 s retry delay, so the retry's fetch starts
        // before the first one has returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        release.countDown();
        // Both held requests must have been answered before the grid is checked; otherwise the
        // check could pass on the first response alone.
        waitFor(() -> served.get() == 2);
        loadedGrid(screen.get(), R.id.gridView1, 6);
        // Two responses of six top entries each would make twelve if appended twice; six means the
        // second load added nothing.
        assertEquals(6, WelcomeActivity.topApps.size());
        slow.stop(0);

        // After destroy, no NetworkReceiver may remain among the application's registered
        // receivers.
        screen.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof WelcomeActivity.NetworkReceiver);
        }
    }

    @Test
    public void homeInstallsStickersFillsThreeSlotsAndOpensItsScreens() throws Exception {
        final Splash splash = Robolectric.setupActivity(Splash.class);
        // Waits for both the third slot and the sticker items, which load separately.
        waitFor(() -> splash.findViewById(R.id.serivce_3).getVisibility() == View.VISIBLE
                && !Splash.frameItems.isEmpty());
        // 12 entries: 9 top and 3 bottom; entries 6, 7, 8 fill the slots
        assertEquals(9, Splash.topApps.size());
        // The saved bottom list holds the three entries left after the nine top ones.
        assertEquals(3, Splash.loadList(context, Splash.bottomPrefKey).size());
        // The first and third slots show zero-based entries 6 and 8 of the twelve.
        assertEquals("Cartoon Face", splash.serviceText1.getText().toString());
        assertEquals("Pip Camera", splash.serviceText3.getText().toString());
        File[] stickers = new File(AssetUtils.getAppFolder(context), "stickers/emoji").listFiles();
        // One frame item for each emoji sticker file copied into the app folder.
        assertEquals(stickers.length, Splash.frameItems.size());
        assertTrue(new File(AssetUtils.getAppFolder(context), "blend").list().length > 0);

        splash.findViewById(R.id.serivce_2).performClick();
        // Slot 2 is entry 7, whose link is /apps/app8.
        assertEquals(CommonUtils.serverBase + "/apps/app8", next(splash).getDataString());
        splash.findViewById(R.id.img_creation).performClick();
        assertEquals(MyCreationActivity.class.getName(), next(splash).getComponent().getClassName());
        splash.findViewById(R.id.img_blend).performClick();
        // The blend button opens the system picker rather than an editor.
        assertEquals(Intent.ACTION_PICK, next(splash).getAction());
        splash.onBackPressed();
        assertEquals(Exit_Activity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void mirrorAndStickerPickersOpenTheirEditorsWithThePickedFile() throws Exception {
        // Registers the test gallery provider under the authority gallery, so galleryUri can
        // resolve to a file path.
        Robolectric.setupContentProvider(CropBlendTest.Gallery.class, "gallery");
        File picture = AppTestSupport.quadrantPicture();
        Splash splash = Robolectric.setupActivity(Splash.class);
        int[] pickers = {R.id.img_start, R.id.img_sticker};
        Class<?>[] editors = {MirrorActivity.class, StickerActivity.class};
        for (int i = 0; i < 2; i++) {
            splash.findViewById(pickers[i]).performClick();
            Intent pick = next(splash);
            // A cancelled pick starts nothing.
            shadowOf(splash).receiveResult(pick, Activity.RESULT_CANCELED, null);
            assertNull(next(splash));
            // A gallery that gives no cursor: the error is told and no editor opens.
            shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
            assertNull(next(splash));
            assertEquals(splash.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
            // A resolvable URI opens the matching editor, with the file path passed as imgList.
            shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CropBlendTest.galleryUri(picture)));
            Intent editor = next(splash);
            assertEquals(editors[i].getName(), editor.getComponent().getClassName());
            assertEquals(picture.getPath(), editor.getStringExtra("imgList"));
        }
    }

    @Test
    public void slotsShowOnlyForPresentEntries() throws Exception {
        File folder = Files.createTempDirectory("apps").toFile();
        StringBuilder json = new StringBuilder("{\"data\":[");
        // Eight entries whose icons point at a file that does not exist, so only the slot logic is
        // exercised.
        for (int i = 0; i < 8; i++) {
            json.append(i > 0 ? "," : "").append("{\"app_name\":\"A").append(i)
                    .append("\",\"app_link\":\"l\",\"app_icon\":\"").append(new File(folder, "none").getPath())
                    .append("\",\"account_link\":\"a\"}");
        }
        Files.write(new File(folder, "apps.json").toPath(), json.append("]}").toString().getBytes());
        // Port 0 lets the system choose a free port, which is then read back into appListUrl.
        HttpServer eight = PromoServer.start(0, folder);
        CommonUtils.appListUrl = "http://localhost:" + eight.getAddress().getPort() + "/apps.json";
        final Splash splash = Robolectric.setupActivity(Splash.class);
        // With eight entries only indexes 6 and 7 exist, so slots 1 and 2 show and slot 3 stays
        // hidden.
        waitFor(() -> splash.findViewById(R.id.serivce_2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.serivce_3).getVisibility());
        assertEquals("A7", ((TextView) splash.findViewById(R.id.txtS_2)).getText().toString());
        eight.stop(0);
    }

    @Test
    public void exitShowsTheSavedBottomAppsAndLeaves() throws Exception {
        // A launcher run first stores the bottom list that the exit screen reads.
        loadedGrid(Robolectric.setupActivity(WelcomeActivity.class), R.id.gridView1, 6);
        Exit_Activity exit = Robolectric.setupActivity(Exit_Activity.class);
        GridView grid = loadedGrid(exit, R.id.exitGrid, 6);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            names.add(((AppItem) grid.getAdapter().getItem(i)).getAppName());
        }
        assertEquals("[Cartoon Face, Text on Photo, Pip Camera, Magic Brush, Love Frames, Square Fit]", names.toString());
        grid.performItemClick(grid, 5, 5);
        // Position 5 is the last bottom entry, the twelfth app.
        assertEquals(CommonUtils.serverBase + "/apps/app12", next(exit).getDataString());
        exit.findViewById(R.id.btnBack).performClick();
        assertTrue(exit.isFinishing());
        // A fresh exit screen is needed because the first one is already finishing after back.
        Exit_Activity leaving = Robolectric.setupActivity(Exit_Activity.class);
        leaving.findViewById(R.id.btnExit).performClick();
        assertTrue(leaving.isFinishing());
    }
}
