package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * One pager page: a title and the fragment class built for it.
 */
public class FragmentPagerItem {

    private final String title;
    private final Class<? extends Fragment> fragmentClass;

    private FragmentPagerItem(String title, Class<? extends Fragment> fragmentClass) {
        this.title = title;
        this.fragmentClass = fragmentClass;
    }

    public static FragmentPagerItem of(String title, Class<? extends Fragment> fragmentClass) {
        return new FragmentPagerItem(title, fragmentClass);
    }

    public String getTitle() {
        return title;
    }

    public Fragment instantiate(Context context, int position) {
        return Fragment.instantiate(context, fragmentClass.getName(), PageArguments.withPosition(position));
    }
}
