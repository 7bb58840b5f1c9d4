/*
 * Draws one dot per page of a ViewPager inside this LinearLayout and highlights the current page.
 * setViewPager builds the dots from the adapter's count, registers pageChangeListener and forces
 * one selection for the current item. On each selection the old and new dots swap background
 * resources and play an alpha animation. Two animators do this for every dot, and restart
 * retargets them to each dot in turn.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

public class PagerIndicator extends LinearLayout {

    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorMargin;
    private DataSetObserver dataSetObserver;
    /**
     * Index of the highlighted dot, or -1 when none is highlighted yet.
     */
    private int lastPosition;
    private ViewPager viewPager;
    private int unselectedResId;
    private int selectedResId;
    /**
     * A single instance of each animator serves every dot, so starting it on one dot ends it on
     * its previous target.
     */
    private Animator selectedAnimator;
    private Animator unselectedAnimator;
    /**
     * Moves the selected background and animator from the last page's dot to the new page's.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == lastPosition) {
                return;
            }
            // Skips resetting the old dot when lastPosition is -1, as on the first call after
            // setViewPager.
            if (lastPosition >= 0 && lastPosition < getChildCount()) {
                getChildAt(lastPosition).setBackgroundResource(unselectedResId);
                restart(unselectedAnimator, getChildAt(lastPosition));
            }
            getChildAt(position).setBackgroundResource(selectedResId);
            restart(selectedAnimator, getChildAt(position));
            lastPosition = position;
        }
    };

    protected PagerIndicator(Context context) {
        super(context);
        // The selected dot fades in to full, the others out to half.
        selectedAnimator = ObjectAnimator.ofFloat(null, View.ALPHA, 0.5f, 1f);
        unselectedAnimator = ObjectAnimator.ofFloat(null, View.ALPHA, 1f, 0.5f);
    }

    /** Ends the animator if it is running, then retargets it to the view and starts it. */
    private void restart(Animator animator, View target) {
        if (animator.isRunning()) {
            // end() snaps the previous target to the animator's final alpha, so a dot left
            // mid-fade still settles at 1 or 0.5.
            animator.end();
        }
        animator.setTarget(target);
        animator.start();
    }

    private void createIndicators() {
        removeAllViews();
        // Requires the pager to have an adapter; setViewPager returns before calling this when it
        // has none.
        int count = viewPager.getAdapter().getCount();
        if (count <= 0) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        int orientation = getOrientation();

        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                // Because the animators are shared, each addIndicator call ends the animation on
                // the dot of the same kind added before it; e.g. with three pages and item 0
                // current, dot 0 fades in, dot 1 jumps to 0.5 when dot 2 is added, and dot 2 fades
                // to 0.5.
                addIndicator(orientation, selectedResId, selectedAnimator);
            } else {
                addIndicator(orientation, unselectedResId, unselectedAnimator);
            }
        }
    }

    private void addIndicator(int orientation, int resId, Animator animator) {
        View indicator = new View(getContext());
        indicator.setBackgroundResource(resId);
        addView(indicator, indicatorWidth, indicatorHeight);
        LayoutParams layoutParams = (LayoutParams) indicator.getLayoutParams();
        // Margins go on the layout axis: left and right in a horizontal row, top and bottom in a
        // vertical column.
        if (orientation == HORIZONTAL) {
            layoutParams.leftMargin = indicatorMargin;
            layoutParams.rightMargin = indicatorMargin;
        } else {
            layoutParams.topMargin = indicatorMargin;
            layoutParams.bottomMargin = indicatorMargin;
        }
        indicator.setLayoutParams(layoutParams);

        restart(animator, indicator);
    }

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager == null) {
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        // Removing first keeps the same listener from being registered twice if this is called
        // again.
        viewPager.removeOnPageChangeListener(listener);
        viewPager.addOnPageChangeListener(listener);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        // Resetting to -1 makes the forced onPageSelected below run even when the current item
        // equals the old lastPosition.
        lastPosition = -1;
        createIndicators();
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
    }
}
