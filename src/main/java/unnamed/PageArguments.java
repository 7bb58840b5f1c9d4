package unnamed;

import android.os.Bundle;

/**
 * The page position a FragmentPagerItemAdapter puts into each page's arguments.
 */
public class PageArguments {

    private static final String KEY_POSITION = "page_position";

    public static Bundle withPosition(int position) {
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        return args;
    }

    public static int getPosition(Bundle args) {
        return args.getInt(KEY_POSITION);
    }
}
