/*
 * Launches the welcome screen under Robolectric as a single JUnit test, run either by a test
 * runner or by main through JUnitCore. The test prepares the host and waits until the grid is laid
 * out. It then saves a screenshot, prints each visible text and shuts down the activity and any
 * local server.
 */
package nortetec.doubleexposure;

import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nortetec.doubleexposure.splash.WelcomeActivity;

/**
 * Starts the app outside a test run: mvn -q test-compile exec:exec@run
 * Runs the launcher screen under Robolectric with the promoted-apps server replacement, prints the
 * texts on screen and saves it as target/screen.png. Not named *Test, so surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * The test reads this static field, so main has to replace it with its first argument before
     * it runs the test.
     */
    static String out = "target/screen.png";

    public static void main(String[] args) {
        if (args.length > 0) {
            out = args[0];
        }
        // Failure traces go to standard error, and the exit status is 0 only when the launch test
        // passed, so a calling build step can detect failure.
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        HttpServer server = AppTestSupport.prepareHost();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final WelcomeActivity activity = controller.get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridView1);
        // The wait ends only when the grid has an adapter, has laid out one child per entry and
        // has at least one child, so an empty list never counts as loaded.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount()
                && grid.getChildCount() > 0);
        // The extra pause and the single looper pass let remaining background work post its
        // results before the screen is drawn.
        Thread.sleep(500);
        AppTestSupport.waitFor(() -> true);
        File png = new File(out);
        AppTestSupport.screenshot(activity, png);
        System.out.println("WelcomeActivity started. On screen:");
        for (String text : AppTestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop(0);
        }
    }
}
