/*
 * Feeds a RecyclerView with a row of effect thumbnails from a list of ThreeDItem, tints the
 * selected one and reports taps to the hosting activity. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, and these hand off to createHolder and bindHolder. A tap stores its index in
 * selectedPosition, rebinds every row so the tints follow, then calls the activity's
 * onEffectSelected.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import nortetec.doubleexposure.R;

public class EffectAdapter extends RecyclerView.Adapter {

    ArrayList<ThreeDItem> items;
    /**
     * Index of the selected item, kept as text and parsed on each bind; the initial "0" makes the
     * first thumbnail selected before any tap.
     */
    String selectedPosition = "0";
    Activity activity;
    EffectListener listener;

    public EffectAdapter(Activity activity, ArrayList<ThreeDItem> items) {
        this.activity = activity;
        this.items = items;
        // The activity must implement EffectListener, otherwise this cast throws
        // ClassCastException at construction.
        this.listener = (EffectListener) activity;
    }

    public EffectViewHolder createHolder(ViewGroup parent, int viewType) {
        return new EffectViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_mirror, parent, false));
    }

    public void bindHolder(EffectViewHolder holder, final int position) {
        if (position == Integer.parseInt(selectedPosition)) {
            holder.thumbnail.setColorFilter(ContextCompat.getColor(activity, ThemeColors.selectedTint));
        } else {
            holder.thumbnail.setColorFilter(ContextCompat.getColor(activity, ThemeColors.normalTint));
        }

        // Glide loads the item's drawable resource into the thumbnail asynchronously; the tint set
        // above stays on the ImageView.
        Glide.with(activity).load(items.get(position).getImageResId()).into(holder.thumbnail);

        holder.border.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the position from bind time; notifyDataSetChanged
                        // rebinds every row, so each row gets a fresh listener and both the old
                        // and the new selection are retinted.
                        selectedPosition = String.valueOf(position);
                        notifyDataSetChanged();
                        listener.onEffectSelected(position);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class EffectViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        LinearLayout border;
        RelativeLayout hiddenBorder;

        public EffectViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            border = (LinearLayout) itemView.findViewById(R.id.border);
            hiddenBorder = (RelativeLayout) itemView.findViewById(R.id.border1);
            // The layout is shared with MirrorAdapter, which uses border1 as its selection frame;
            // here it is hidden because selection is shown by the tint instead.
            hiddenBorder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EffectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface EffectListener {
        void onEffectSelected(int position);
    }

}
