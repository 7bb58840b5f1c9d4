/*
 * Lets the user filter one image with GPUImage, lay stickers over it and save the composed result
 * as a JPEG before opening the share screen. onCreate runs setupToolbar, initViews, setupTabs and
 * initData in that order, and initData needs the views that initViews finds. A two-tab pager only
 * switches which of two horizontal lists is visible: filter rows set a filter on gpuImageView and
 * later copy the filtered bitmap into the preview, while sticker rows add a sticker to the static
 * stickerView through setStickerDrawable. The done menu item captures captureLayout's drawing
 * cache and passes it to saveImage, which records the saved path in AppPaths before Share_activity
 * starts.
 */
package nortetec.doubleexposure.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.lib.stickerview.StickerView;
import nortetec.doubleexposure.splash.Share_activity;
import nortetec.doubleexposure.splash.Splash;

import unnamed.EmptyFragment;
import unnamed.DrawableSticker;
import unnamed.ToastUtils;
import unnamed.FilterItem;
import unnamed.TabItem;
import unnamed.AppPaths;
import unnamed.OverlayRepository;

public class StickerActivity extends AppCompatActivity {

    /**
     * Alias for this instance, used where the code runs inside inner classes and listeners.
     */
    Activity activity = StickerActivity.this;
    /**
     * Static so setStickerDrawable can reach it. It is set in initViews and refers to the view of
     * the most recently created instance, until that instance is destroyed.
     */
    public static StickerView stickerView;

    Animation slideDownAnimation;
    Animation slideUpAnimation;

    RelativeLayout captureLayout;
    RelativeLayout dummyLayout;
    RecyclerView filterRecycler;
    RecyclerView stickerRecycler;
    LinearLayoutManager filterLayoutManager;
    LinearLayoutManager stickerLayoutManager;

    ArrayList<FilterItem> filterItems = new ArrayList<>();
    FilterAdapter filterAdapter;
    StickerAdapter stickerAdapter;

    GPUImageView gpuImageView;
    /**
     * The scaled image read in initData; gpuImageView renders its filters on this image.
     */
    Bitmap sourceBitmap;
    /**
     * Starts as sourceBitmap and is replaced by the filtered bitmap each time a filter row is
     * tapped.
     */
    Bitmap currentBitmap;
    ImageView previewImageView;
    String imagePath;


    final List<Object> pendingItems = new ArrayList<>();

    ArrayList<TabItem> tabItems = OverlayRepository.getTabItems();

    /**
     * Set by loadSticker to the sticker folder at selectedPosition in stickerPaths.
     */
    String selectedStickerPath = "";
    ArrayList<String> stickerPaths = new ArrayList<>();
    int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById lookups would otherwise
        // return null.
        setContentView(R.layout.activity_sticker);
        setupToolbar();
        initViews();
        // The tabs are built before initData, but no page listener fires until the user changes
        // pages, so the visibility that initData sets for the sticker list holds at start.
        setupTabs();
        initData();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_selector);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.StickerActivity_Title));
    }

    private void initViews() {
        gpuImageView = findViewById(R.id.gpuImageView);
        previewImageView = findViewById(R.id.imageViewFilter);
        captureLayout = findViewById(R.id.captureLayout);
        dummyLayout = findViewById(R.id.dummyRl);
        filterRecycler = findViewById(R.id.recyclerViewFilter);
        filterLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterRecycler.setLayoutManager(filterLayoutManager);
        stickerRecycler = findViewById(R.id.recyclerViewSticker);
        stickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        stickerView = (StickerView) findViewById(R.id.sticker_view);
    }

    /**
     * Reads the image path from the "imgList" extra and scales it into sourceBitmap. If scaling
     * throws, the screen shows the sdcard error and finishes.
     */
    private void initData() {
        Bundle b = getIntent().getExtras();
        imagePath = b.getString("imgList");
        try {
            // A quality of 100 asks Compressor for its least lossy output; if the path is missing
            // or unreadable this throws and control goes to the catch below.
            sourceBitmap = new Compressor(this).setQuality(100).compressToBitmap(new File(imagePath));
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing to edit: the screen closes and says why.
            ToastUtils.showToast(this, getString(R.string.sdcard_error));
            finish();
        }
        currentBitmap = sourceBitmap;
        previewImageView.setImageBitmap(sourceBitmap);
        gpuImageView.setImage(sourceBitmap);
        filterItems.clear();
        filterItems = OverlayRepository.getFilterItems();
        // Row positions here also choose the filter that OverlayRepository.getFilter returns on a
        // click.
        filterAdapter = new FilterAdapter(activity, filterItems);
        filterRecycler.setAdapter(filterAdapter);
        stickerPaths.clear();
        stickerPaths = OverlayRepository.getStickerFolders(activity, true);
        // This must run before the StickerAdapter is built, because loadSticker fills
        // Splash.stringItems and the adapter takes that list. It needs at least one folder in
        // stickerPaths, since get(0) throws on an empty list.
        loadSticker(0);
        stickerAdapter = new StickerAdapter(activity, Splash.stringItems);
        stickerRecycler.setAdapter(stickerAdapter);
        // A transparent background lets the filtered preview beneath show through around the
        // stickers.
        stickerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Unlocked so that added stickers can be moved and edited; the done item locks it only
        // while capturing.
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        // Hidden at start because the pager opens on page 0, the Filter tab; PageChangeListener
        // swaps the two lists afterwards.
        stickerRecycler.setVisibility(View.INVISIBLE);
        // Giving dummyLayout a click listener makes it clickable, so while it is visible it takes
        // taps that would otherwise reach the views below it.
        dummyLayout.setOnClickListener(new NoOpClickListener());
    }

    private void setupTabs() {
        ViewGroup tabBottomParent = findViewById(R.id.tabBottom);
        // The custom tab bar is inflated without attaching, then added by hand to the tabBottom
        // container.
        View childView = LayoutInflater.from(this).inflate(R.layout.custom_tab, tabBottomParent, false);
        tabBottomParent.addView(childView);
        ViewPager viewpager = findViewById(R.id.viewPagerBottom);
        SmartTabLayout viewPagerTab = findViewById(R.id.viewPagerBottomTab);
        final LayoutInflater inflater = LayoutInflater.from(viewPagerTab.getContext());
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                TextView textView = (TextView) inflater.inflate(R.layout.custom_tab_single_item, container, false);
                // Only positions 0 and 1 can reach this switch, because the pager below holds
                // exactly two pages.
                switch (position) {
                    case 0:
                        textView.setText("Filter");
                        break;
                    case 1:
                        textView.setText("Sticker");
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return textView;
            }
        });
        FragmentPagerItems pages = new FragmentPagerItems(activity);
        // Both pages are empty fragments; the pager exists only to drive the tab strip, and the
        // visible content is the two recyclers that PageChangeListener toggles.
        pages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        pages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        viewpager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), pages));
        viewPagerTab.setViewPager(viewpager);
        viewpager.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public void onBackPressed() {
        // A visible dummyLayout means work is in progress, so back only shows a wait message and
        // stays on the screen.
        if (dummyLayout.getVisibility() == View.VISIBLE) {
            ToastUtils.showToast(activity, "Places wait");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getResources().getString(R.string.alert_save_image));
            builder.setPositiveButton("Yes", new FinishDialogListener());
            builder.setNegativeButton("No", new DismissDialogListener());
            // Not cancelable, so back or an outside touch cannot dismiss the dialog; the user must
            // choose Yes, which finishes, or No, which only dismisses.
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // The view is locked for the capture and unlocked again below, so it ends unlocked
                // whatever state it had before, and sticker editing can go on after a save.
                if (!stickerView.isLocked()) {
                    stickerView.setLocked(true);
                }
                // With the cache enabled, getDrawingCache renders captureLayout, holding the
                // preview and the stickers, into one bitmap.
                captureLayout.setDrawingCacheEnabled(true);
                // Saving runs synchronously before the share screen starts, so
                // AppPaths.lastSavedPath already holds the new file's path when Share_activity
                // opens. A failed save opens no share screen.
                if (saveImage(captureLayout.getDrawingCache(), "Sticker")) {
                    startActivity(new Intent(getApplicationContext(), Share_activity.class));
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                if (stickerView.isLocked()) {
                    stickerView.setLocked(false);
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // False lets the framework handle any item this switch does not match.
        return false;
    }

    /**
     * Writes the bitmap to a new file in AppPaths.folderName on external storage and records its
     * path in AppPaths.lastSavedPath. The name is the given name plus a 14-digit yyyyMMddHHmmss
     * stamp, so two saves within the same second get the same name and the later one overwrites
     * the earlier. Returns false, with a toast and nothing recorded, when storage is not mounted
     * or the write fails.
     */
    private boolean saveImage(Bitmap finalBitmap, String name) {
        File file = null;
        // No file is created when external storage is not mounted; file stays null and the check
        // below returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File myDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + AppPaths.folderName);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            // For example, the name Sticker with a stamp of 14 digits gives Sticker_ followed by
            // those digits and .jpg inside the folder.
            String fileName = myDir.getAbsolutePath() + "/" + name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
            file = new File(fileName);
        }
        if (file == null) {
            ToastUtils.showToast(this, "Image Not Saved");
            return false;
        }
        // try-with-resources closes the stream whether or not compress or flush throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "Image Not Saved");
            return false;
        }
        ToastUtils.showToast(this, "Image Saved Successfully");
        // Asks the media scanner to index the new file so gallery apps can list it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        // Recorded only after a successful write, so a failed save leaves the earlier value in
        // place.
        AppPaths.lastSavedPath = file.getPath();
        return true;
    }

    /**
     * position must be a valid index into stickerPaths, or get throws. If getStickerPaths throws,
     * the error is only logged and Splash.stringItems keeps its earlier list.
     */
    private void loadSticker(int position) {
        this.selectedPosition = position;
        this.selectedStickerPath = stickerPaths.get(position);
        try {
            Splash.stringItems = OverlayRepository.getStickerPaths(this.selectedStickerPath, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has an empty body; its only effect is to make the view it is set on clickable.
     */
    static class NoOpClickListener implements View.OnClickListener {
        public void onClick(View v) {
        }
    }

    /**
     * Shows one row per FilterItem with its thumbnail and title, and draws a border on the row
     * whose index matches selectedIndex.
     */
    public class FilterAdapter extends RecyclerView.Adapter {
        Context context;
        ArrayList<FilterItem> items;
        /**
         * Holds the selected row as text and is parsed back with Integer.parseInt when binding;
         * "0" makes the first row bordered before any tap.
         */
        String selectedIndex = "0";

        public FilterAdapter(Context context, ArrayList<FilterItem> items) {
            this.items = items;
            this.context = context;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((FilterViewHolder) holder, position);
        }

        public int getItemCount() {
            return this.items.size();
        }

        public FilterViewHolder newHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_filter, parent, false));
        }

        public void bindView(FilterViewHolder holder, final int position) {
            // The thumbnail is decoded from its resource again on every bind, including each
            // rebind that notifyDataSetChanged causes.
            holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(getResources(), items.get(position).getThumbnailResId()));
            holder.title.setText(this.items.get(position).getTitle());
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.Font_Color));
            holder.camIcon.setVisibility(View.GONE);
            if (this.selectedIndex.equals("")) {
                holder.border.setVisibility(View.INVISIBLE);
            } else if (position == Integer.parseInt(this.selectedIndex)) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // GPUImage keeps one filter at a time, so each choice replaces the last one
                    // and applies to the image set in initData rather than to the previous result.
                    gpuImageView.setFilter(OverlayRepository.getFilter(position, activity));
                    class ApplyFilterRunnable implements Runnable {
                        public void run() {
                            currentBitmap = gpuImageView.getGPUImage().getBitmapWithFilterApplied();
                            previewImageView.setImageBitmap(currentBitmap);
                        }
                    }
                    // A Handler made here is bound to the main thread's looper, so the runnable
                    // runs on the UI thread about 100 ms after the filter is set.
                    Handler handler = new Handler();
                    handler.postDelayed(new ApplyFilterRunnable(), 100);

                    // notifyDataSetChanged rebinds every row, so the border moves to the tapped
                    // row and leaves all the others.
                    selectedIndex = String.valueOf(position);
                    notifyDataSetChanged();
                }
            });
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            ImageView camIcon;
            RelativeLayout border;
            TextView title;
            LinearLayout mainView;

            public FilterViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                this.camIcon = itemView.findViewById(R.id.camIcon);
                this.border = itemView.findViewById(R.id.border);
                this.title = itemView.findViewById(R.id.txtTitle);
                this.mainView = itemView.findViewById(R.id.mainView);
            }
        }
    }

    /**
     * Shows sticker thumbnails from file paths; a tap adds that image to stickerView as a new
     * sticker.
     */
    public class StickerAdapter extends RecyclerView.Adapter {
        Context context;
        ArrayList<String> paths;
        /**
         * As in FilterAdapter, parsed back with Integer.parseInt, and "0" borders the first
         * thumbnail at start.
         */
        String selectedIndex = "0";

        public StickerAdapter(Context context, ArrayList<String> paths) {
            this.paths = paths;
            this.context = context;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((StickerViewHolder) holder, position);
        }

        public int getItemCount() {
            return this.paths.size();
        }

        public StickerViewHolder newHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_sticker_new, parent, false));
        }

        public void bindView(StickerViewHolder holder, final int position) {
            // Glide loads the thumbnail from the path off the main thread and puts it into the
            // view.
            Glide.with(this.context).load(this.paths.get(position)).into(holder.thumbnail);
            holder.camIcon.setVisibility(View.GONE);
            if (this.selectedIndex.equals("")) {
                holder.border.setVisibility(View.INVISIBLE);
            } else if (position == Integer.parseInt(this.selectedIndex)) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.INVISIBLE);
            }
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Bitmap sticker = null;
                    try {
                        // Decodes the full-size file, not the thumbnail that Glide shows, to be
                        // the sticker image.
                        sticker = BitmapFactory.decodeFile(paths.get(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each tap adds another sticker, so tapping the same thumbnail twice places
                    // two copies.
                    StickerActivity.setStickerDrawable(new BitmapDrawable(context.getResources(), sticker));
                    selectedIndex = String.valueOf(position);
                    notifyDataSetChanged();
                }
            });
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            ImageView camIcon;
            RelativeLayout border;
            LinearLayout mainView;

            public StickerViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                this.camIcon = itemView.findViewById(R.id.camIcon);
                this.border = itemView.findViewById(R.id.border);
                this.mainView = itemView.findViewById(R.id.mainView);
            }
        }
    }

    class DismissDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    class FinishDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            // The slide-right transition reverses the slide-left one used when the share screen
            // opens.
            StickerActivity.this.finish();
            StickerActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * INVISIBLE keeps the hidden list's space in the layout, so switching tabs does not change
         * the height of the bottom area.
         */
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    filterRecycler.setVisibility(View.VISIBLE);
                    stickerRecycler.setVisibility(View.INVISIBLE);
                    return;
                case 1:
                    filterRecycler.setVisibility(View.INVISIBLE);
                    stickerRecycler.setVisibility(View.VISIBLE);
                    return;
                default:
                    return;
            }
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    protected void onDestroy() {
        // Only this instance's view is let go, so a newer instance keeps its own.
        if (stickerView == findViewById(R.id.sticker_view)) {
            stickerView = null;
        }
        super.onDestroy();
    }

    /**
     * Adds to the StickerView of the most recently created instance, so it needs a live
     * StickerActivity; after that instance's onDestroy the field is null.
     */
    public static void setStickerDrawable(Drawable stickerDrawable) {
        stickerView.addSticker(new DrawableSticker(stickerDrawable));
    }
}
