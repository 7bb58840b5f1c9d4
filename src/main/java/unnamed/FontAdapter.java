/*
 * Lists font names in a RecyclerView, draws each name in its own typeface from a FontProvider and
 * colours the selected one. Selection comes only from outside, through setSelectedPosition, which
 * rebinds all rows; the adapter installs no click handling. onCreateViewHolder and
 * onBindViewHolder hand off to createHolder and bindHolder.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import nortetec.doubleexposure.R;

public class FontAdapter extends RecyclerView.Adapter {

    /**
     * Color resource ids, resolved to actual colors with ContextCompat on each bind.
     */
    int normalColor = R.color.Button_Normal_Color;
    int selectedColor = R.color.Button_Selected_Color;
    /**
     * The empty string means no font is selected, so every label starts in the normal color;
     * otherwise this holds the selected index as text.
     */
    String selectedPosition = "";
    FontProvider fontManager;
    List<String> fontNames;
    LayoutInflater inflater;
    Activity activity;

    public FontAdapter(Activity activity, List<String> fontNames, FontProvider fontManager) {
        inflater = LayoutInflater.from(activity);
        this.fontManager = fontManager;
        this.activity = activity;
        this.fontNames = fontNames;
    }


    public FontViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FontViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_font, parent, false));
    }

    public void setSelectedPosition(int position) {
        selectedPosition = String.valueOf(position);
        notifyDataSetChanged();
    }

    public void bindHolder(FontViewHolder holder, final int position) {
        // The empty check must come first, since Integer.parseInt throws NumberFormatException on
        // an empty string.
        if (selectedPosition.equals("")) {
            holder.label.setTextColor(ContextCompat.getColor(activity, normalColor));
        } else {
            if (position == Integer.parseInt(selectedPosition)) {
                holder.label.setTextColor(ContextCompat.getColor(activity, selectedColor));
            } else {
                holder.label.setTextColor(ContextCompat.getColor(activity, normalColor));
            }
        }

        holder.label.setText(fontNames.get(position));
        // Looks up the typeface by the same name that is shown as the label text.
        holder.label.setTypeface(fontManager.getTypeface(fontNames.get(position)));
    }

    @Override
    public int getItemCount() {
        return fontNames.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public FontViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FontViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
