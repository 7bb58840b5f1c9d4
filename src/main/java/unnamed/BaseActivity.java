package unnamed;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base screen: sets a Toolbar as the support action bar and gives short access to its home button.
 */
public class BaseActivity extends AppCompatActivity {

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public AppBar getAppBar() {
        return new AppBar(getSupportActionBar());
    }

    public static class AppBar {
        ActionBar actionBar;

        AppBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void setHomeAsUpEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        public void setHomeIndicator(int resId) {
            actionBar.setHomeAsUpIndicator(resId);
        }

        public void setHomeEnabled(boolean enabled) {
            actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }
}
