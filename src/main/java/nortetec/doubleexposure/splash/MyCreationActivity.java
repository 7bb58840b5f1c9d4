/*
 * Lists the saved creations as a grid of cropped thumbnails loaded with Glide. onResume rebuilds
 * the path list from the folder, newest first, and notifies the adapter. A tap opens that image's
 * path in Share_activity.
 */
package nortetec.doubleexposure.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import nortetec.doubleexposure.R;

import unnamed.AppPaths;
import unnamed.Constants;

/**
 * My creations: a grid of the images saved in AppPaths.folderName, newest first. A tap opens the
 * image in the share screen.
 */
public class MyCreationActivity extends Activity {
    /**
     * The adapter's backing list. onResume refills this same list in place, so the adapter needs
     * only notifyDataSetChanged.
     */
    final ArrayList<String> paths = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        GridView grid = (GridView) findViewById(R.id.gridView);
        // Resource id 0, because getView builds its own ImageView rather than inflating a layout.
        adapter = new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                // A recycled view is reused. New ones fill the column width and are 120 dp high.
                if (view == null) {
                    view = new ImageView(getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (120 * getResources().getDisplayMetrics().density)));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // Glide loads the file for this position into the view. Recycled views are reused,
                // so each call names the current path.
                Glide.with(getContext()).load(getItem(position)).into(view);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MyCreationActivity.this, Share_activity.class);
                // Passes the path so Share_activity shows this image and not the last saved one.
                i.putExtra(Constants.EXTRA_IMAGE_PATH, paths.get(position));
                startActivity(i);
            }
        });
    }

    /** Re-reads the folder each time the screen shows, so an image saved meanwhile appears. */
    @Override
    protected void onResume() {
        super.onResume();
        paths.clear();
        // listFiles is null when the folder does not exist or is not a directory, and the grid is
        // then empty.
        File[] files = new File(Environment.getExternalStorageDirectory(), AppPaths.folderName).listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b before a sorts in descending order of time: a file changed at 2000 ms
                    // comes before one changed at 1000 ms.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        // Redraws the grid from the refilled list.
        adapter.notifyDataSetChanged();
    }
}
