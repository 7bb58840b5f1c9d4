/*
 * Supplies a grid or list of color swatches, drawn either as tinted stroke_rect drawables or as
 * drawable resources depending on mode, and frames the one set through setSelectedPosition.
 */
package unnamed;

import android.app.Activity;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import nortetec.doubleexposure.R;

public class TextColorAdapter extends BaseAdapter {
    /**
     * The empty string means nothing is selected; otherwise this is the selected index as text,
     * compared as text against each position.
     */
    String selectedPosition = "";
    ArrayList<Integer> colors;
    private Activity activity;
    /**
     * 1 means colors holds color values; any other value means it holds drawable resource ids.
     */
    int mode;

    public TextColorAdapter(Activity activity, ArrayList<Integer> colors, int mode) {
        this.activity = activity;
        this.colors = colors;
        this.mode = mode;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = String.valueOf(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated for every call with no parent, and convertView is not reused.
        View row = LayoutInflater.from(activity).inflate(R.layout.adapter_text_color, null, false);

        ColorViewHolder viewHolder = new ColorViewHolder();
        viewHolder.colorView = (ImageView) row.findViewById(R.id.imageView);
        viewHolder.border = (ImageView) row.findViewById(R.id.border);

        if (selectedPosition.equals("")) {
            viewHolder.border.setVisibility(View.GONE);
        } else if (selectedPosition.equals(String.valueOf(position))) {
            viewHolder.border.setVisibility(View.VISIBLE);
        } else {
            viewHolder.border.setVisibility(View.GONE);
        }

        if (mode == 1) {
            Drawable imageBackground = activity.getResources().getDrawable(R.drawable.stroke_rect);
            // LightingColorFilter multiplies each channel by the color and then adds the color,
            // clamped to 255; e.g. a black pixel ends up as the color itself.
            imageBackground.setColorFilter(new LightingColorFilter(colors.get(position), colors.get(position)));
            viewHolder.colorView.setImageDrawable(imageBackground);
        } else {
            // Here the entry is used as a drawable resource id.
            viewHolder.colorView.setImageResource(colors.get(position));
        }

        return row;
    }

    public class ColorViewHolder {
        ImageView colorView;
        ImageView border;
    }
}
