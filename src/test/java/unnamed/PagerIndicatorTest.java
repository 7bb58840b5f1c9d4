/*
 * Checks under Robolectric that PagerIndicator adds one child view per adapter page when given a
 * ViewPager, and that after the pager moves, each child's alpha marks the current page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page dots: one per page, the selected one at full alpha and the others at half. */
@RunWith(RobolectricTestRunner.class)
public class PagerIndicatorTest {

    @Test
    public void oneDotPerPageAndTheSelectedDotFollowsThePager() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        PagerIndicator indicator = new PagerIndicator(activity);
        indicator.setViewPager(pager);
        assertEquals(3, indicator.getChildCount());

        pager.setCurrentItem(2);
        // Runs the main looper's queued work for a second of clock time, so the page change posted
        // by setCurrentItem reaches the indicator before the alphas are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Expected alpha by index for item 2 of 3: only the last dot is opaque, and the 0.01
        // tolerance absorbs float rounding.
        float[] alphas = {0.5f, 0.5f, 1f};
        for (int i = 0; i < 3; i++) {
            assertEquals(alphas[i], indicator.getChildAt(i).getAlpha(), 0.01f);
        }
    }
}
