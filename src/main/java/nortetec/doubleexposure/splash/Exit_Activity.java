/*
 * Exit screen. It shows the saved bottom list of promoted apps in a grid, where a tap opens that
 * app's link. One button closes the app's activities and the other returns to the previous screen.
 */
package nortetec.doubleexposure.splash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.util.ArrayList;

import nortetec.doubleexposure.R;

import unnamed.AppGridAdapter;
import unnamed.AppItem;

/**
 * Exit screen: the saved bottom list of promoted apps, a button that leaves the app and one that
 * goes back.
 */
public class Exit_Activity extends Activity {
    ArrayList<AppItem> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_activity);
        // The list saved under Splash.bottomPrefKey. When nothing was saved it is null, and an
        // empty list is used so the grid shows nothing.
        apps = Splash.loadList(this, Splash.bottomPrefKey);
        if (apps == null) {
            apps = new ArrayList<AppItem>();
        }
        GridView grid = (GridView) findViewById(R.id.exitGrid);
        grid.setAdapter(new AppGridAdapter(this, apps));
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the app link with whatever handles ACTION_VIEW for that address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(position).getAppLink())));
            }
        });
        findViewById(R.id.btnExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and those below it in the same task.
                finishAffinity();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes only this screen, so the previous one shows again.
                finish();
            }
        });
    }
}
