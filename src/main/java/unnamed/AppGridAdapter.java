/*
 * Adapter that puts each AppItem in the list into one cell of the inflated adapter_app_grid
 * layout. The cell shows the app's name and its icon, loaded with Glide.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import nortetec.doubleexposure.R;

/**
 * Grid of promoted apps: icon and name of each.
 */
public class AppGridAdapter extends BaseAdapter {
    Context context;
    /**
     * The caller's list itself, not a copy, so getCount and getView always read its current
     * contents.
     */
    ArrayList<AppItem> apps;

    public AppGridAdapter(Context context, ArrayList<AppItem> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused. Only a missing one is inflated.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.adapter_app_grid, parent, false);
        ((TextView) row.findViewById(R.id.appName)).setText(apps.get(position).getAppName());
        // Glide loads the icon address into the cell's image, which replaces whatever the recycled
        // cell showed.
        Glide.with(context).load(apps.get(position).getAppIcon()).into((ImageView) row.findViewById(R.id.appIcon));
        return row;
    }
}
