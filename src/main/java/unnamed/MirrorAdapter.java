/*
 * Backs a RecyclerView of mirror thumbnails from a list of MirrorItem, shows a frame around the
 * selected one and reports taps to the hosting activity. It inflates the same adapter_mirror
 * layout as EffectAdapter but marks selection with the border1 view instead of a tint. A tap on
 * the container records the index, rebinds every row and then calls onMirrorSelected.
 */
package unnamed;

import android.app.Activity;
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

public class MirrorAdapter extends RecyclerView.Adapter {

    ArrayList<MirrorItem> items;
    /**
     * Selected index as text, parsed on each bind; the initial "0" selects the first item before
     * any tap.
     */
    String selectedPosition = "0";
    Activity activity;
    MirrorListener listener;

    public MirrorAdapter(Activity activity, ArrayList<MirrorItem> items) {
        this.activity = activity;
        this.items = items;
        // The activity must implement MirrorListener or this cast throws ClassCastException.
        this.listener = (MirrorListener) activity;
    }

    public MirrorViewHolder createHolder(ViewGroup parent, int viewType) {
        return new MirrorViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_mirror, parent, false));
    }

    public void bindHolder(MirrorViewHolder holder, final int position) {
        if (position == Integer.parseInt(selectedPosition)) {
            holder.selectionBorder.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the frame from layout entirely for unselected rows.
            holder.selectionBorder.setVisibility(View.GONE);
        }
        Glide.with(activity).load(items.get(position).getImageResId()).into(holder.thumbnail);

        holder.container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the value captured at bind time; the full rebind from
                        // notifyDataSetChanged reattaches listeners with current positions.
                        selectedPosition = String.valueOf(position);
                        notifyDataSetChanged();
                        listener.onMirrorSelected(position);
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MirrorViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        RelativeLayout selectionBorder;
        LinearLayout container;

        public MirrorViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            // border1 is the selection frame, and the view with id border serves as the clickable
            // container.
            selectionBorder = (RelativeLayout) itemView.findViewById(R.id.border1);
            container = (LinearLayout) itemView.findViewById(R.id.border);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MirrorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface MirrorListener {
        void onMirrorSelected(int position);
    }

}
