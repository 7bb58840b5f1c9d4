/*
 * Supplies a RecyclerView with filter thumbnails and titles from a list of FilterItem, frames the
 * selected one and tells the hosting activity when one is tapped. onCreateViewHolder and
 * onBindViewHolder pass their work to createHolder and bindHolder. A tap on a thumbnail records
 * its index, rebinds all rows so the frame moves, and calls onFilterSelected.
 */
package unnamed;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nortetec.doubleexposure.R;

public class FilterAdapter extends RecyclerView.Adapter {

    ArrayList<FilterItem> items;
    /**
     * Selected index, kept as a string and parsed on every bind; the initial "0" frames the first
     * filter.
     */
    String selectedPosition = "0";
    Activity activity;
    FilterListener listener;

    public FilterAdapter(Activity activity, ArrayList<FilterItem> items) {
        this.items = items;
        this.activity = activity;
        // Throws ClassCastException here if the activity does not implement FilterListener.
        this.listener = (FilterListener) activity;
    }

    public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_filter, parent, false));
    }

    public void bindHolder(FilterViewHolder holder, final int position) {

        // The thumbnail bitmap is decoded from its resource synchronously on every bind, on the UI
        // thread, with no caching.
        holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), items.get(position).getThumbnailResId()));
        holder.title.setText(items.get(position).getTitle());

        if (position == Integer.parseInt(selectedPosition)) {
            holder.border.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE hides the frame but leaves it taking up layout space.
            holder.border.setVisibility(View.INVISIBLE);
        }

        holder.thumbnail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time; notifyDataSetChanged rebinds
                        // every row, which refreshes these listeners and the frames before the
                        // activity is told.
                        selectedPosition = String.valueOf(position);
                        notifyDataSetChanged();
                        listener.onFilterSelected(position);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        RelativeLayout border;
        TextView title;
        LinearLayout mainView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            border = (RelativeLayout) itemView.findViewById(R.id.border);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            mainView = (LinearLayout) itemView.findViewById(R.id.mainView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface FilterListener {
        void onFilterSelected(int position);
    }

}
