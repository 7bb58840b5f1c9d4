/*
 * Shows one sticker category as a grid on a tab page and lets the user toggle stickers in and out
 * of a shared selection capped at 10. onViewCreated picks the category from the folder list by
 * page position, then LoadStickersTask fetches the file paths off the UI thread and installs a
 * StickerAdapter on the grid. Selection state lives in Splash.frameItems and Splash.counter, which
 * every page shares. The adapter reads each item's selected flag to colour cells, and
 * StickerClickListener flips it, updates the counter and pushes the new count to a MirrorActivity
 * or OverlayActivity host.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.List;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.activity.MirrorActivity;
import nortetec.doubleexposure.activity.OverlayActivity;
import nortetec.doubleexposure.lib.util.CustomTextView;
import nortetec.doubleexposure.splash.Splash;

public class StickerFragment extends Fragment {

    final ArrayList<Object> placeholders = new ArrayList<>();
    CustomTextView titleView;
    StickerAdapter stickerAdapter;
    Context context;
    GridView gridView;
    ArrayList<String> paths;
    String category = "";
    ArrayList<String> stickerPaths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sticker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // Page index supplied by the tab layout's FragmentPagerItem arguments; it picks the
        // category folder below.
        int pos = FragmentPagerItem.getPosition(getArguments());
        gridView = (GridView) view.findViewById(R.id.gridView);
        titleView = (CustomTextView) view.findViewById(R.id.txtTitle);
        category = OverlayRepository.getStickerFolders(getActivity(), false).get(pos);
        // Runs asynchronously: onPreExecute clears stickerPaths at once, and the grid gets its
        // adapter only when loading finishes.
        new LoadStickersTask().execute();
        paths = new ArrayList<>();
        gridView.setOnItemClickListener(new StickerClickListener());
    }

    public class LoadStickersTask extends AsyncTask<String, Void, Void> {

        protected Void loadStickers(String... urls) {
            try {
                // Replaces stickerPaths with a new list on the background thread; if loading
                // throws, the list cleared in onPreExecute stays and the grid shows nothing.
                stickerPaths = OverlayRepository.getStickerPaths(category, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        protected void populateGrid(Void result) {
            // Runs on the UI thread via onPostExecute; the adapter keeps the same list that the
            // click listener indexes, so grid positions and stickerPaths agree.
            stickerAdapter = new StickerAdapter(getActivity(), stickerPaths);
            gridView.setAdapter(stickerAdapter);
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... urls) {
            return loadStickers(urls);
        }

        @Override
        protected void onPostExecute(Void result) {
            populateGrid(result);
        }

        @Override
        protected void onPreExecute() {
            // execute calls this on the calling thread before the background work starts, emptying
            // any earlier list.
            stickerPaths.clear();
            super.onPreExecute();
        }

    }

    public class StickerAdapter extends BaseAdapter {

        ArrayList<String> paths;
        LayoutInflater inflater;
        Context context;
        List<Integer> selectedIds = new ArrayList<Integer>();

        public StickerAdapter(Context context, ArrayList<String> paths) {
            this.paths = paths;
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return paths.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Inflates a fresh row on each call without reusing convertView, and the sticker file
            // below is decoded again each time.
            convertView = inflater.inflate(R.layout.adapter_sticker, parent, false);

            StickerViewHolder holder = new StickerViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.sticker_img);

            // Stickers in the "text" category get a dark gray tint.
            if (category.equals("text")) {
                holder.thumbnail.setColorFilter(Color.DKGRAY);
            }

            // Every frame item with a matching path sets the cell background, so if paths repeat
            // the last match wins; a path with no match keeps the layout's own background.
            for (StickerItem frameItem : Splash.frameItems) {
                if (frameItem.getPath().equals(paths.get(position))) {
                    if (frameItem.isSelected()) {
                        holder.thumbnail.setBackgroundResource(R.color.Sticker_Selected_Color);
                    } else {
                        holder.thumbnail.setBackgroundResource(R.color.Sticker_BG_Color);
                    }
                }
            }

            try {
                holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class StickerViewHolder {
            ImageView thumbnail;
        }
    }

    class StickerClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the first frame item whose path matches is toggled; the break ends the search
            // whether or not the toggle happened.
            for (StickerItem frameItem : Splash.frameItems) {
                if (frameItem.getPath().equals(stickerPaths.get(position))) {
                    if (frameItem.isSelected()) {
                        frameItem.setSelected(false);
                        // Deselecting always succeeds and frees one slot; the new count goes to
                        // whichever of the two supported activities hosts this page.
                        Splash.counter--;
                        if (getActivity() instanceof MirrorActivity) {
                            ((MirrorActivity) getActivity()).setStickerCount(String.valueOf(Splash.counter));
                        } else if (getActivity() instanceof OverlayActivity) {
                            ((OverlayActivity) getActivity()).setStickerCount(String.valueOf(Splash.counter));
                        }
                        // Rebinding redraws the cell backgrounds from the updated selected flags.
                        stickerAdapter.notifyDataSetChanged();
                    } else {
                        // Cap check: at 10 selections a new pick is refused with a toast; e.g.
                        // with counter 10 an unselected tap changes nothing, while a tap on a
                        // selected one drops the count to 9.
                        if (Splash.counter == 10) {
                            Toast.makeText(getActivity(), "Can't select more than 10 sticker.", Toast.LENGTH_SHORT).show();
                        } else {
                            frameItem.setSelected(true);
                            Splash.counter++;
                            if (getActivity() instanceof MirrorActivity) {
                                ((MirrorActivity) getActivity()).setStickerCount(String.valueOf(Splash.counter));
                            } else if (getActivity() instanceof OverlayActivity) {
                                ((OverlayActivity) getActivity()).setStickerCount(String.valueOf(Splash.counter));
                            }
                            stickerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            }
        }
    }
}
