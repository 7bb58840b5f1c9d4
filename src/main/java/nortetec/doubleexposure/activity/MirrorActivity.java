/*
 * Shows one image, read from the file path in the intent extra "imgList", in mirrored two-pane or
 * four-pane arrangements, in 3D shape layouts, with GPU filters, frame overlays and drawable or
 * text stickers, and saves the composed capture area as a JPEG. onCreate binds views, touch
 * listeners and two tab strips. Bottom-tab selection then shows one picker panel at a time or
 * opens a sticker or text overlay. Each picker callback rebuilds currentBitmap from the file, or
 * from filteredBitmap once a filter has been read back, and fills the image views with flipped
 * copies of it. A filter choice renders in the GPU view, reads the result back after a delay and
 * replays the last mirror or 3D choice, chosen by editMode. The done menu item writes
 * captureLayout's drawing cache to storage and starts the share screen.
 */
package nortetec.doubleexposure.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Shader;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.lib.TouchImageView;
import nortetec.doubleexposure.lib.stickerview.StickerView;
import nortetec.doubleexposure.lib.util.CustomViewPager;
import nortetec.doubleexposure.splash.Share_activity;
import nortetec.doubleexposure.splash.Splash;

import unnamed.BitmapLoader;
import unnamed.FilterAdapter;
import unnamed.MirrorAdapter;
import unnamed.EffectAdapter;
import unnamed.EmptyFragment;
import unnamed.StickerFragment;
import unnamed.TextStickerFragment;
import unnamed.DrawableSticker;
import unnamed.Sticker;
import unnamed.TextSticker;
import unnamed.ToastUtils;
import unnamed.FilterItem;
import unnamed.FrameItem;
import unnamed.MirrorItem;
import unnamed.ThreeDItem;
import unnamed.StickerItem;
import unnamed.AppPaths;
import unnamed.ImageUtils;
import unnamed.Constants;
import unnamed.OverlayRepository;

/**
 * The three listener callbacks are where picker taps arrive. Each reloads its source bitmap, so
 * the flips applied on an earlier tap never stack on top of each other.
 */
public class MirrorActivity extends AppCompatActivity implements FilterAdapter.FilterListener, MirrorAdapter.MirrorListener, EffectAdapter.EffectListener {
    /**
     * Axis passed to flipBitmap. VERTICAL negates y and turns the image upside down; HORIZONTAL
     * negates x and swaps left and right.
     */
    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Button that adds every selected sticker item to stickerView and then closes the sticker
     * panel.
     */
    LinearLayout stickerCheck;
    StickerView stickerView;
    /**
     * Last text sticker built by addTextSticker; it becomes selectedSticker at once.
     */
    TextSticker newSticker;
    /**
     * Text sticker that the next addTextSticker call edits. When it is null, that call creates a
     * new sticker instead; deleting a text sticker resets it to null.
     */
    TextSticker selectedSticker;

    /**
     * Outer instance kept as a field so anonymous listeners can pass it as a Context or Activity.
     */
    Activity activity = this;
    /**
     * Side of the square capture area in dp, set once in the global-layout listener to the smaller
     * of widthDp and heightDp.
     */
    int canvasSize;
    /**
     * Always set equal to canvasSize, so captureLayout's width and height match.
     */
    int mirrorSize;
    /**
     * topLayer's measured size in pixels divided by the display density, truncated to whole dp.
     */
    int heightDp;
    int widthDp;
    /**
     * Index into threeDItems last given to onEffectSelected. It stays 0 until a 3D item is picked,
     * which lets the first 3D tab visit show item 0.
     */
    int selectedEffect;

    /**
     * Only measured, to size captureLayout.
     */
    LinearLayout topLayer;
    /**
     * Region whose drawing cache is saved by the done item; its layout params are replaced with a
     * square in onCreate.
     */
    LinearLayout captureLayout;
    LinearLayout.LayoutParams captureLayoutParams;
    /**
     * Two-pane container holding topImage and bottomImage, used by mirror items with layout type
     * 2.
     */
    LinearLayout mainFrameLayout;

    LinearLayout mirrorLayout;
    RecyclerView mirrorRecycler;
    LinearLayout mirror3DLayout;
    RecyclerView mirror3DRecycler;
    EffectAdapter mirror3DAdapter;
    LinearLayout filterLayout;
    RecyclerView filterRecycler;
    LinearLayout frameLayout;
    RecyclerView frameRecycler;
    ImageView frameImage;
    EditText textInput;

    /**
     * Index into mirrorItems that a filter change replays through onMirrorSelected while editMode
     * is 0.
     */
    int selectedMirrorIndex;
    /**
     * Mode of the current mirror item. 0 means single image, which turns off the top/bottom touch
     * syncing; applyMirrorMode and the quadrant listeners read it.
     */
    int selectedMirror = 0;
    /**
     * Set to 1 by the first onEffectSelected and never reset. From then on, entering the 3D tab
     * hides both mirror containers.
     */
    int active3DMode = 0;
    boolean firstLoad = true;

    /**
     * All four lists are replaced in initViews with the repository's lists, which the adapters are
     * then built on.
     */
    ArrayList<FilterItem> filterItems = new ArrayList<>();
    ArrayList<MirrorItem> mirrorItems = new ArrayList<>();
    ArrayList<ThreeDItem> threeDItems = new ArrayList<>();
    ArrayList<FrameItem> frameItems = new ArrayList<>();

    MirrorAdapter mirrorAdapter;

    public final float scaleFactor = 1.75f;
    FrameAdapter frameAdapter;
    /**
     * Four-pane views for layout type 4, bound in initViews from mirrorImageIds in the same order.
     * applyMirrorMode addresses them as indices 0 to 3.
     */
    TouchImageView[] mirrorImages = new TouchImageView[4];
    int mirrorImageIds[] = {R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
    /**
     * 0 means the two-pane mainFrameLayout is shown, 1 means the four-pane mainLayout1. The Mirror
     * tab uses it to restore whichever was last chosen.
     */
    int layoutMode = 0;
    /**
     * Holds a second decode of the image that is used only for filtering; filtered results are
     * read back from it.
     */
    GPUImageView gpuImageView;
    /**
     * filteredBitmap is null until the first filter read-back, and afterwards replaces the file
     * image in every mirror and 3D selection. currentBitmap is the working bitmap and gets
     * reassigned, sometimes to a flipped copy, by most methods below.
     */
    Bitmap filteredBitmap, currentBitmap;
    String imagePath;
    LinearLayout shapeLayout;
    ImageView shapeIcon;
    TouchImageView shapeImage1, shapeImage2, shapeImage3, shapeImage4;
    LinearLayout mainLayout, mainLayout1;
    TouchImageView topImage, bottomImage;
    /**
     * Left at 0 when the two-shape layout is active, otherwise the 3D item's shape index.
     * Shape1Listener and Shape2Listener branch on it.
     */
    int shapeIndex = 0;
    /**
     * True until the 3D tab is first opened, which triggers one automatic onFilterSelected(0).
     */
    boolean firstShapeSelect = true;

    /**
     * 0 after the Mirror tab, 1 after the 3D tab; no other tab changes it, so a filter is replayed
     * into whichever of the two was visited last.
     */
    int editMode = 0;

    LinearLayout stickerCross;
    TextView stickerCount;

    RelativeLayout stickerFullLayout;
    LinearLayout textFullLayout;
    ViewPager stickerPager;
    CustomViewPager textStickerPager;
    /**
     * While visible, onBackPressed only shows a "Please wait" toast.
     */
    RelativeLayout dummyLayout;

    /**
     * Last bottom tab other than Sticker (3) or Text (4). Those two tabs switch back to it, so
     * they act like buttons.
     */
    int lastPage;
    InputMethodManager imm;

    /**
     * Builds a mirrored copy through a scaling matrix; the input bitmap must be non-null. Example:
     * for a 100x50 bitmap with HORIZONTAL, the result is also 100x50, and the pixel at x=0 lands
     * at x=99.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, Orientation mode) {
        Matrix matrix = new Matrix();
        // Bitmap.createBitmap shifts the negated coordinates back into the positive range, so the
        // output keeps the source size.
        if (mode == Orientation.VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (mode == Orientation.HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            // Reached only for a null mode; the same bitmap is returned without copying.
            return bitmap;
        }
        // The final true turns on bilinear filtering while the matrix is applied.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Every call site makes exactly one of the four picker panels visible, in the same order as
     * the parameters.
     */
    private void setPanelVisibility(int mirrorVisibility, int threeDVisibility, int filterVisibility, int frameVisibility) {
        mirrorLayout.setVisibility(mirrorVisibility);
        mirror3DLayout.setVisibility(threeDVisibility);
        filterLayout.setVisibility(filterVisibility);
        frameLayout.setVisibility(frameVisibility);
    }

    /**
     * Returns false, with a toast and nothing recorded, when storage is not mounted or the write
     * fails.
     */
    private boolean saveBitmap(Bitmap bitmap, String filePrefix) {
        File imagePath = null;
        // When storage is not mounted, imagePath stays null and the method reports the failure
        // below.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The return value of mkdirs is not checked. If the folder cannot be made, opening the
            // stream throws and is handled as a failed save.
            File picturesDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + AppPaths.folderName);
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            // Name is the prefix, an underscore and a timestamp to the second, e.g. prefix
            // "Mirror" gives Mirror_ followed by 14 digits and ".jpg". Two saves with the same
            // prefix in the same second target one file, and the later one overwrites it.
            imagePath = new File(picturesDir.getAbsolutePath() + "/" + filePrefix + "_"
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");
        }
        if (imagePath == null) {
            ToastUtils.showToast(this, "Image Not Saved");
            return false;
        }

        // try-with-resources closes the stream on both the success and the exception path.
        try (FileOutputStream fos = new FileOutputStream(imagePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "Image Not Saved");
            return false;
        }
        ToastUtils.showToast(this, "Image Saved Successfully");
        // The media-scan broadcast lets gallery apps index the new file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(imagePath));
        sendBroadcast(mediaScanIntent);
        // Set only after a successful write, so a failed save leaves the previous value in place.
        AppPaths.lastSavedPath = imagePath.getPath();
        return true;
    }

    /**
     * layoutType is the item's shape count. With 2, views 3 and 4 are hidden, the weight sum
     * becomes 2 and the shapeIndex field is forced to 0, so the shape touch listeners use their
     * two-view branch. With any other count all four views show and the field takes the given
     * index. In both cases the parity of the given index decides which views hold the left-right
     * flip.
     */
    private void applyShapeLayout(int shapeIndex, int layoutType) {
        if (layoutType == 2) {
            this.shapeIndex = 0;
            shapeLayout.setWeightSum(2f);
            shapeImage3.setVisibility(View.GONE);
            shapeImage4.setVisibility(View.GONE);
            // Even index puts the flipped copy first. Example: index 3 with four shapes is odd, so
            // views 1 and 3 get the original and views 2 and 4 the flip.
            if (shapeIndex % 2 == 0) {
                shapeImage1.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                shapeImage2.setImageBitmap(currentBitmap);
            } else {
                shapeImage1.setImageBitmap(currentBitmap);
                shapeImage2.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            }
            // Invalidation forces a redraw with the new bitmaps.
            shapeImage1.invalidate();
            shapeImage2.invalidate();
        } else {
            this.shapeIndex = shapeIndex;
            shapeLayout.setWeightSum(4f);
            shapeImage3.setVisibility(View.VISIBLE);
            shapeImage4.setVisibility(View.VISIBLE);
            if (shapeIndex % 2 == 0) {
                shapeImage1.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                shapeImage2.setImageBitmap(currentBitmap);
                shapeImage3.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                shapeImage4.setImageBitmap(currentBitmap);
            } else {
                shapeImage1.setImageBitmap(currentBitmap);
                shapeImage2.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                shapeImage3.setImageBitmap(currentBitmap);
                shapeImage4.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            }
            shapeImage1.invalidate();
            shapeImage2.invalidate();
            shapeImage3.invalidate();
            shapeImage4.invalidate();
        }
    }

    /**
     * The home-as-up arrow arrives in onOptionsItemSelected as android.R.id.home and is sent to
     * onBackPressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_selector);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        TextView headerText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        headerText.setText(getResources().getString(R.string.MirrorActivity_Title));
    }

    /**
     * The item lists must be assigned before the adapters below are built on them. The image must
     * be decoded before topImage is filled. The panel state set at the end matches tab 0, the page
     * the bottom pager starts on.
     */
    private void initViews() {
        mirrorItems.clear();
        threeDItems.clear();
        filterItems.clear();
        frameItems.clear();

        mirrorItems = OverlayRepository.getMirrorItems();
        threeDItems = OverlayRepository.getThreeDItems();
        filterItems = OverlayRepository.getFilterItems();
        frameItems = OverlayRepository.getFrameItems(activity);

        mainFrameLayout = (LinearLayout) findViewById(R.id.mainFrameLayout);
        topLayer = (LinearLayout) findViewById(R.id.topLayer);
        captureLayout = (LinearLayout) findViewById(R.id.captureLayout);
        mainLayout1 = (LinearLayout) findViewById(R.id.mainLayout1);
        frameImage = (ImageView) findViewById(R.id.frameImage);

        shapeLayout = (LinearLayout) findViewById(R.id.shapeLayout);
        shapeIcon = (ImageView) findViewById(R.id.shapeImageView);
        shapeImage1 = (TouchImageView) findViewById(R.id.shapeImageView1);
        shapeImage2 = (TouchImageView) findViewById(R.id.shapeImageView2);
        shapeImage3 = (TouchImageView) findViewById(R.id.shapeImageView3);
        shapeImage4 = (TouchImageView) findViewById(R.id.shapeImageView4);

        topImage = (TouchImageView) findViewById(R.id.imageView1);
        bottomImage = (TouchImageView) findViewById(R.id.imageView2);

        // Binds the four quadrant views in mirrorImageIds order; both arrays have four entries.
        for (int i = 0; i < mirrorImageIds.length; i++) {
            mirrorImages[i] = (TouchImageView) findViewById(mirrorImageIds[i]);
        }

        mirrorLayout = (LinearLayout) findViewById(R.id.layout_mirror);
        mirror3DLayout = (LinearLayout) findViewById(R.id.layout_mirror_3d);
        filterLayout = (LinearLayout) findViewById(R.id.layout_mirror_filter);
        frameLayout = (LinearLayout) findViewById(R.id.layout_mirror_frame);

        mirrorRecycler = (RecyclerView) findViewById(R.id.recyclerViewMirror);
        mirror3DRecycler = (RecyclerView) findViewById(R.id.recyclerViewMirror3D);
        filterRecycler = (RecyclerView) findViewById(R.id.recyclerViewMirrorFilter);
        frameRecycler = (RecyclerView) findViewById(R.id.recyclerViewMirrorFrame);

        // Each picker scrolls horizontally and gets its own layout manager, because a RecyclerView
        // needs one of its own.
        RecyclerView.LayoutManager mirrorLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager mirror3DLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager filterLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager frameLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

        mirrorRecycler.setLayoutManager(mirrorLayoutManager);
        mirror3DRecycler.setLayoutManager(mirror3DLayoutManager);
        filterRecycler.setLayoutManager(filterLayoutManager);
        frameRecycler.setLayoutManager(frameLayoutManager);

        mirrorAdapter = new MirrorAdapter(activity, mirrorItems);
        mirrorRecycler.setAdapter(mirrorAdapter);

        mirror3DAdapter = new EffectAdapter(activity, threeDItems);
        mirror3DRecycler.setAdapter(mirror3DAdapter);

        filterRecycler.setAdapter(new FilterAdapter(activity, filterItems));

        // FrameAdapter reads the outer frameItems field on every bind instead of keeping its own
        // list.
        frameAdapter = new FrameAdapter(activity);
        frameRecycler.setAdapter(frameAdapter);

        // Starts in two-pane mode, matching layoutMode 0.
        layoutMode = 0;
        mainFrameLayout.setVisibility(View.VISIBLE);
        mainLayout1.setVisibility(View.GONE);

        // If the key is missing, imagePath is null. new File(null) then throws inside the try
        // below, so only the stack trace is printed and currentBitmap stays null.
        imagePath = getIntent().getExtras().getString("imgList");

        try {
            currentBitmap = new BitmapLoader(this).load(new File(imagePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Single-image start: only the top pane shows until a mirror item with a non-zero mode is
        // chosen.
        bottomImage.setVisibility(View.GONE);
        topImage.setImageBitmap(currentBitmap);

        gpuImageView = (GPUImageView) findViewById(R.id.gpuImageView);
        // A separate decode, so filtering works on its own bitmap and not on the one the mirror
        // views show.
        Bitmap gpuBitmap = null;
        try {
            gpuBitmap = new BitmapLoader(this).load(new File(imagePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        gpuImageView.setImage(gpuBitmap);

        stickerCross = (LinearLayout) findViewById(R.id.stickerCross);
        stickerCheck = (LinearLayout) findViewById(R.id.stickerCheck);
        stickerCount = (TextView) findViewById(R.id.stickerCount);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.VISIBLE);

        stickerFullLayout = (RelativeLayout) findViewById(R.id.stickerFullLayout);
        stickerFullLayout.setVisibility(View.GONE);

        stickerView = (StickerView) findViewById(R.id.sticker_view);
        // Starts unlocked; the done item locks it only while the capture is taken.
        stickerView.setBackgroundColor(Color.WHITE);
        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        // Mirror panel first, in step with bottom tab 0.
        setPanelVisibility(Constants.VISIBLE, Constants.HIDDEN, Constants.HIDDEN, Constants.HIDDEN);
    }

    /**
     * Each touch callback calls TouchImageView methods on the partner views, with the touched view
     * as the source, so paired panes follow one another.
     */
    private void setupClickListeners() {
        stickerCheck.setOnClickListener(new CheckClickListener());
        stickerCross.setOnClickListener(new CrossClickListener());

        shapeImage1.setOnTouchImageViewListener(new Shape1Listener());
        shapeImage2.setOnTouchImageViewListener(new Shape2Listener());
        shapeImage3.setOnTouchImageViewListener(new Shape3Listener());
        shapeImage4.setOnTouchImageViewListener(new Shape4Listener());
        topImage.setOnTouchImageViewListener(new TopImageListener());
        bottomImage.setOnTouchImageViewListener(new BottomImageListener());

        for (int i = 0; i < mirrorImages.length; i++) {
            // Copied to a final local so the anonymous listener can capture the index of its own
            // quadrant.
            final int position = i;
            mirrorImages[position].setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onImageTouched() {
                    // Keep the other three quadrants in step with the touched one
                    for (int j = 0; j < mirrorImages.length; j++) {
                        if (position != j) {
                            // Quadrant numbers are passed offset by three, so quadrant 0 goes in
                            // as 3 and quadrant 3 as 6.
                            mirrorImages[j].applyGridMirror(mirrorImages[position], selectedMirror, position + 3, j + 3);
                        }
                    }
                }
            });
        }
    }

    /**
     * The bottom pager holds six EmptyFragment pages that only drive the tab strip. The real
     * panels are views of this activity, switched in onPageSelected. Tab order is 0 Mirror, 1 3D
     * Mirror, 2 Filter, 3 Sticker, 4 Text and 5 Frame. createTabView, the page list and
     * onPageSelected must agree on it.
     */
    private void setupBottomTabs() {
        ViewGroup bottomTabContainer = (ViewGroup) findViewById(R.id.tabBottom);
        final View bottomView = LayoutInflater.from(MirrorActivity.this).inflate(R.layout.custom_tab_bottom, bottomTabContainer, false);
        bottomTabContainer.addView(bottomView);

        final CustomViewPager viewPagerBottom = (CustomViewPager) findViewById(R.id.viewPagerBottom);
        SmartTabLayout bottomTabLayout = (SmartTabLayout) findViewById(R.id.viewPagerBottomTab);
        viewPagerBottom.setPagingEnabled(false);

        final LayoutInflater bottomInflater = LayoutInflater.from(bottomTabLayout.getContext());
        bottomTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup parent, int position, PagerAdapter adapter) {
                View itemView = bottomInflater.inflate(R.layout.custom_tab_bottom_single_item, parent, false);
                ImageView iconImageView = (ImageView) itemView.findViewById(R.id.imageView);
                TextView tabLabel = (TextView) itemView.findViewById(R.id.textView);

                // Any position outside 0 to 5 throws, so the pager may hold no more than the six
                // pages added below.
                switch (position) {
                    case 0:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.mirror_btn));
                        tabLabel.setText("Mirror");
                        break;
                    case 1:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_three_d));
                        tabLabel.setText("3D Mirror");
                        break;
                    case 2:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_filter));
                        tabLabel.setText("Filter");
                        break;
                    case 3:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_sticker));
                        tabLabel.setText("Sticker");
                        break;
                    case 4:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_text));
                        tabLabel.setText("Text");
                        break;
                    case 5:
                        iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_frame));
                        tabLabel.setText("Frame");
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return itemView;
            }
        });

        // One page per tab. A new tab needs a page here plus cases in createTabView and
        // onPageSelected.
        FragmentPagerItems emptyPages = new FragmentPagerItems(activity);
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        emptyPages.add(FragmentPagerItem.of("Fragment_Empty", EmptyFragment.class));
        viewPagerBottom.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), emptyPages));
        bottomTabLayout.setViewPager(viewPagerBottom);

        viewPagerBottom.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Sticker and text tabs open overlays and jump back to the last real page
                if (position != 4 && position != 3) {
                    lastPage = position;
                }
                switch (position) {
                    case 0:
                        // Filter read-backs now replay through onMirrorSelected.
                        editMode = 0;
                        setPanelVisibility(Constants.VISIBLE, Constants.HIDDEN, Constants.HIDDEN, Constants.HIDDEN);
                        shapeIcon.setVisibility(View.GONE);
                        shapeLayout.setVisibility(View.GONE);
                        // Shows whichever mirror container the last mirror item selected.
                        if (layoutMode == 0) {
                            mainFrameLayout.setVisibility(View.VISIBLE);
                            mainLayout1.setVisibility(View.GONE);
                        } else if (layoutMode == 1) {
                            mainFrameLayout.setVisibility(View.GONE);
                            mainLayout1.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        editMode = 1;
                        setPanelVisibility(Constants.HIDDEN, Constants.VISIBLE, Constants.HIDDEN, Constants.HIDDEN);
                        // After a 3D item has been shown, both mirror containers stay hidden so
                        // only the shape layout is visible.
                        if (active3DMode == 1) {
                            mainFrameLayout.setVisibility(View.GONE);
                            mainLayout1.setVisibility(View.GONE);
                        }
                        shapeIcon.setVisibility(View.VISIBLE);
                        shapeLayout.setVisibility(View.VISIBLE);
                        // This runs only on the first visit. onFilterSelected(0) later calls
                        // onEffectSelected(selectedEffect), which is 0 by default, so the first 3D
                        // item is shown without a tap.
                        if (firstShapeSelect) {
                            onFilterSelected(0);
                            firstShapeSelect = false;
                        }
                        break;
                    case 2:
                        // editMode is left alone, so a filter picked here applies to the last
                        // Mirror or 3D view.
                        setPanelVisibility(Constants.HIDDEN, Constants.HIDDEN, Constants.VISIBLE, Constants.HIDDEN);
                        break;
                    case 3:
                        // The sticker adapter is rebuilt on every visit. Switching back to
                        // lastPage fires onPageSelected again for that page and re-applies its
                        // panel state.
                        openStickerPanel();
                        viewPagerBottom.setCurrentItem(lastPage, true);
                        break;
                    case 4:
                        // Opens the text overlay. Before any text sticker exists, the input is
                        // reset and the selection cleared, so the next commit creates a sticker
                        // instead of editing one.
                        textFullLayout.setVisibility(View.VISIBLE);
                        if (!StickerView.textStickerAdded) {
                            TextStickerFragment.resetTextInput(textInput, activity);
                            selectedSticker = null;
                        }
                        viewPagerBottom.setCurrentItem(lastPage, true);
                        break;
                    case 5:
                        setPanelVisibility(Constants.HIDDEN, Constants.HIDDEN, Constants.HIDDEN, Constants.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The empty click listener makes dummyLayout absorb taps while it is visible, so they do not
     * reach views below it.
     */
    private void initOverlayViews() {
        OverlayRepository.resetStickerSelection();
        stickerPager = (ViewPager) findViewById(R.id.viewpager);

        dummyLayout = (RelativeLayout) findViewById(R.id.dummyRl);
        dummyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds four TextStickerFragment pages. Page 0 raises the soft keyboard and every other page
     * hides it. It also wires the sticker callbacks that move text between textInput and the
     * selected sticker.
     */
    private void setupTextStickerTabs() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        textInput = (EditText) findViewById(R.id.addTxtEditText);
        textFullLayout = (LinearLayout) findViewById(R.id.textFullLayout);

        ViewGroup textTabContainer = (ViewGroup) findViewById(R.id.tabTextSticker);
        final View textTabView = LayoutInflater.from(MirrorActivity.this).inflate(R.layout.viewpager_text_sticker, textTabContainer, false);
        textTabContainer.addView(textTabView);
        textStickerPager = (CustomViewPager) findViewById(R.id.viewPagerTextSticker);

        SmartTabLayout textStickerTabLayout = (SmartTabLayout) findViewById(R.id.viewpagertextsticker);
        textStickerPager.setPagingEnabled(false);

        final LayoutInflater textTabInflater = LayoutInflater.from(textStickerTabLayout.getContext());
        textStickerTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup parent, int position, PagerAdapter adapter) {
                View tabView = textTabInflater.inflate(R.layout.custom_tab_text_sticker_layout, parent, false);
                // The tab layout's root must itself be an ImageView, or this cast throws.
                ImageView tabIcon = (ImageView) tabView;

                switch (position) {
                    case 0:
                        tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_btn));
                        break;
                    case 1:
                        tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.font_style_btn));
                        break;
                    case 2:
                        tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.font_color_btn));
                        break;
                    case 3:
                        tabIcon.setImageDrawable(getResources().getDrawable(R.drawable.adjust_btn));
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return tabIcon;
            }
        });

        FragmentPagerItems textPages = new FragmentPagerItems(activity);
        textPages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        textPages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        textPages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        textPages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        textStickerPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), textPages));
        textStickerTabLayout.setViewPager(textStickerPager);
        // Starting on page 1 keeps the keyboard page unselected; the listener is added afterwards,
        // so this first change does not fire it.
        textStickerPager.setCurrentItem(1, true);

        textStickerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    TextStickerFragment.showKeyboard(imm, textInput);
                } else {
                    TextStickerFragment.hideKeyboard(imm, textInput);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Added text stickers are drawn on top; deleting one clears selectedSticker; selecting one
        // loads its settings into textInput.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(Sticker sticker) {
                if (sticker instanceof TextSticker) {
                    stickerView.bringToFront(sticker);
                    stickerView.invalidate();
                }
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                if (sticker instanceof TextSticker) {
                    selectedSticker = null;
                    stickerView.invalidate();
                }
            }

            @Override
            public void onStickerFlipped(Sticker sticker) {
            }

            @Override
            public void onStickerDragged(Sticker sticker) {
            }

            @Override
            public void onStickerZoomed(Sticker sticker) {
            }

            @Override
            public void onTextStickerSelected(Sticker sticker) {
                if (sticker instanceof TextSticker) {
                    selectedSticker = (TextSticker) sticker;
                    textFullLayout.setVisibility(View.VISIBLE);
                    // Loading text, typeface, color and alpha into textInput lets addTextSticker
                    // write them back unchanged unless the user edits them.
                    textInput.setText(selectedSticker.getText().toString());
                    textInput.setTypeface(selectedSticker.getTypeface());
                    textInput.setTextColor(selectedSticker.getTextColor());
                    textInput.getPaint().setAlpha(selectedSticker.getAlpha());
                    // Page 1 is shown on selection, so the keyboard page is not active and the
                    // keyboard stays down.
                    textStickerPager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * position indexes mirrorItems. The mode chooses single or mirrored display, and the layout
     * type chooses the container: 4 picks four panes, 2 picks two panes with the item's
     * orientation, and any other value leaves the containers as they are. applyMirrorMode then
     * fills the views.
     */
    @Override
    public void onMirrorSelected(int position) {
        selectedMirrorIndex = position;
        // A fresh decode each time matters, because applyMirrorMode can leave currentBitmap
        // holding a flipped copy; reusing it would stack flips across taps.
        currentBitmap = ImageUtils.loadBitmap(imagePath);

        if (filteredBitmap != null) {
            currentBitmap = filteredBitmap;
        }

        // Mode 0 means no mirror: only the top pane shows the plain bitmap, and applyMirrorMode
        // finds no matching branch.
        if (mirrorItems.get(position).getMode() != 0) {
            bottomImage.setVisibility(View.VISIBLE);
        } else {
            bottomImage.setVisibility(View.GONE);
            selectedMirror = 0;
            topImage.setImageBitmap(currentBitmap);
            topImage.invalidate();
        }

        if (mirrorItems.get(position).getLayoutType() == 4) {
            mainFrameLayout.setVisibility(View.GONE);
            mainLayout1.setVisibility(View.VISIBLE);
            layoutMode = 1;
        } else if (mirrorItems.get(position).getLayoutType() == 2) {
            mainFrameLayout.setVisibility(View.VISIBLE);
            mainLayout1.setVisibility(View.GONE);
            layoutMode = 0;
            // The item's orientation goes straight to LinearLayout.setOrientation, so it must be
            // one of LinearLayout's orientation constants.
            mainFrameLayout.setOrientation(mirrorItems.get(position).getOrientation());
        }

        applyMirrorMode(mirrorItems.get(position).getMode(), mirrorItems.get(position).getLayoutType());
    }

    /**
     * Layout type 2 fills topImage and bottomImage; any other type fills the four quadrants. Modes
     * without a branch only invalidate the views. Several modes reassign currentBitmap to a
     * flipped copy, which later code sees until the next selection reloads it.
     */
    public void applyMirrorMode(int mode, int layoutType) {
        selectedMirror = mode;
        if (layoutType == 2) {
            if (mode == 1) {
                topImage.setImageBitmap(currentBitmap);
                bottomImage.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 2) {
                topImage.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                bottomImage.setImageBitmap(currentBitmap);
            } else if (mode == 3) {
                topImage.setImageBitmap(currentBitmap);
                bottomImage.setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
            } else if (mode == 4) {
                bottomImage.setImageBitmap(currentBitmap);
                currentBitmap = flipBitmap(currentBitmap, Orientation.VERTICAL);
                topImage.setImageBitmap(currentBitmap);
            } else if (mode == 9 || mode == 10) {
                topImage.setImageBitmap(currentBitmap);
                bottomImage.setImageBitmap(currentBitmap);
            } else if (mode == 11) {
                topImage.setImageBitmap(currentBitmap);
                currentBitmap = flipBitmap(currentBitmap, Orientation.HORIZONTAL);
                bottomImage.setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
            } else if (mode == 12) {
                topImage.setImageBitmap(currentBitmap);
                currentBitmap = flipBitmap(currentBitmap, Orientation.VERTICAL);
                bottomImage.setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            }
            topImage.invalidate();
            bottomImage.invalidate();
        } else {
            // In modes 5 to 8 one quadrant holds the original, its neighbours hold single flips
            // and the opposite one both flips. Example for mode 5: index 0 original, 1 left-right,
            // 2 upside down, 3 turned 180. Modes 13 to 16 use only left-right flips on two of the
            // four indices.
            if (mode == 5) {
                mirrorImages[0].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                currentBitmap = flipBitmap(currentBitmap, Orientation.VERTICAL);
                mirrorImages[2].setImageBitmap(currentBitmap);
                mirrorImages[3].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 6) {
                mirrorImages[1].setImageBitmap(currentBitmap);
                mirrorImages[3].setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
                currentBitmap = flipBitmap(currentBitmap, Orientation.HORIZONTAL);
                mirrorImages[0].setImageBitmap(currentBitmap);
                mirrorImages[2].setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
            } else if (mode == 7) {
                mirrorImages[2].setImageBitmap(currentBitmap);
                mirrorImages[3].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                currentBitmap = flipBitmap(currentBitmap, Orientation.VERTICAL);
                mirrorImages[0].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 8) {
                mirrorImages[3].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
                currentBitmap = flipBitmap(currentBitmap, Orientation.HORIZONTAL);
                mirrorImages[2].setImageBitmap(currentBitmap);
                mirrorImages[0].setImageBitmap(flipBitmap(currentBitmap, Orientation.VERTICAL));
            } else if (mode == 13) {
                mirrorImages[3].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(currentBitmap);
                mirrorImages[2].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                mirrorImages[0].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 14) {
                mirrorImages[0].setImageBitmap(currentBitmap);
                mirrorImages[3].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                mirrorImages[2].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 15) {
                mirrorImages[1].setImageBitmap(currentBitmap);
                mirrorImages[2].setImageBitmap(currentBitmap);
                mirrorImages[0].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                mirrorImages[3].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            } else if (mode == 16) {
                mirrorImages[0].setImageBitmap(currentBitmap);
                mirrorImages[1].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
                mirrorImages[2].setImageBitmap(currentBitmap);
                mirrorImages[3].setImageBitmap(flipBitmap(currentBitmap, Orientation.HORIZONTAL));
            }
            mirrorImages[0].invalidate();
            mirrorImages[1].invalidate();
            mirrorImages[2].invalidate();
            mirrorImages[3].invalidate();
        }
    }

    /**
     * Updates the counter text that closeStickerPanel resets to "0".
     */
    public void setStickerCount(String text) {
        stickerCount.setText(text);
    }

    /**
     * Commits the text panel. viewBg is sized to textInput and a background drawable is built from
     * TextStickerFragment's static settings. selectedSticker is then edited, or a new sticker is
     * created when none is selected. Empty text skips all sticker work, and the panel closes
     * either way. The background paths need a laid-out textInput, because Bitmap.createBitmap
     * rejects a width or height of 0.
     */
    public void addTextSticker(View view) {
        String textContent;
        Drawable bgDrawable;
        View viewBg = findViewById(R.id.viewBG);
        textContent = textInput.getText().toString();
        int textWidth = textInput.getMeasuredWidth();
        int textHeight = textInput.getMeasuredHeight();
        // viewBg takes the text box's size, so drawing it below yields a tiled background as large
        // as the text. It is reset to wrap_content once the sticker is committed.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewBg.getLayoutParams();
        layoutParams.height = textHeight;
        layoutParams.width = textWidth;
        viewBg.setLayoutParams(layoutParams);
        viewBg.requestLayout();

        if (!textInput.getText().toString().equals("")) {
            int width;
            int height;
            if (selectedSticker != null) {
                selectedSticker.setText(textContent);
                selectedSticker.setTypeface(textInput.getTypeface());
                selectedSticker.setTextColor(textInput.getCurrentTextColor());
                // With the background turned off, the sticker keeps this transparent drawable.
                bgDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.transparent_background);
                if (TextStickerFragment.backgroundEnabled) {
                    // Type 0 tints the stroke_rect drawable, using backgroundValue as both the
                    // multiply and the add color. It is drawn at its intrinsic size and stretched
                    // to the text size. A drawable with no intrinsic size reports -1, hence the
                    // 1-pixel floor.
                    if (TextStickerFragment.backgroundType == 0) {
                        Drawable backgroundDrawable = activity.getResources().getDrawable(R.drawable.stroke_rect);
                        backgroundDrawable.setColorFilter(new LightingColorFilter(TextStickerFragment.backgroundValue, TextStickerFragment.backgroundValue));
                        width = backgroundDrawable.getIntrinsicWidth();
                        if (width <= 0) {
                            width = 1;
                        }
                        height = backgroundDrawable.getIntrinsicHeight();
                        if (height <= 0) {
                            height = 1;
                        }
                        Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(backgroundBitmap);
                        backgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        backgroundDrawable.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(backgroundBitmap, textWidth, textHeight, true));
                        // Opacity is a percentage turned into 0-255 alpha. Example: 50 gives
                        // round(0.5 * 255) = round(127.5) = 128.
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100.0f * 255.0f));
                    } else {
                        // Other types treat backgroundValue as a drawable resource id. It is tiled
                        // across viewBg, and viewBg is drawn into a bitmap the size of the text.
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TextStickerFragment.backgroundValue));
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        viewBg.setBackgroundDrawable(bitmapDrawable);
                        Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        viewBg.layout(viewBg.getLeft(), viewBg.getTop(), viewBg.getRight(), viewBg.getBottom());
                        viewBg.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), bitmap);
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100.0f * 255.0f));
                    }
                }
                // The edited sticker takes typeface and color from textInput, not from the
                // fragment's static values, so any change made in the input carries over.
                selectedSticker.setDrawable(bgDrawable);
                selectedSticker.setShadowLayer(TextStickerFragment.shadowRadius, TextStickerFragment.shadowDx,
                        TextStickerFragment.shadowDy, TextStickerFragment.shadowColor);
                // An edited sticker takes its alpha from the input's paint, which
                // onTextStickerSelected loaded. A new sticker takes textOpacity instead.
                selectedSticker.setAlpha(textInput.getPaint().getAlpha());
                selectedSticker.resizeText();
                stickerView.invalidate();
            } else {
                bgDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.transparent_background);
                if (TextStickerFragment.backgroundEnabled) {
                    if (TextStickerFragment.backgroundType == 0) {
                        Drawable backgroundDrawable = activity.getResources().getDrawable(R.drawable.stroke_rect);
                        backgroundDrawable.setColorFilter(new LightingColorFilter(TextStickerFragment.backgroundValue, TextStickerFragment.backgroundValue));
                        width = backgroundDrawable.getIntrinsicWidth();
                        if (width <= 0) {
                            width = 1;
                        }
                        height = backgroundDrawable.getIntrinsicHeight();
                        if (height <= 0) {
                            height = 1;
                        }
                        Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(backgroundBitmap);
                        backgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        backgroundDrawable.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(backgroundBitmap, textWidth, textHeight, true));
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100.0f * 255.0f));
                    } else {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TextStickerFragment.backgroundValue));
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        viewBg.setBackgroundDrawable(bitmapDrawable);
                        Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        viewBg.layout(viewBg.getLeft(), viewBg.getTop(), viewBg.getRight(), viewBg.getBottom());
                        viewBg.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), bitmap);
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100.0f * 255.0f));
                    }
                }
                // The new sticker is added first and then styled; the invalidate at the end
                // redraws it with typeface, shadow, color and alpha applied. Making it
                // selectedSticker means the next commit edits it instead of adding another.
                newSticker = new TextSticker(getApplicationContext());
                newSticker.setDrawable(bgDrawable);
                newSticker.setText(textContent);
                newSticker.resizeText();
                stickerView.addSticker(newSticker);
                selectedSticker = newSticker;

                // The typeface and text color are applied only when the fragment has set them; the
                // shadow always is.
                if (TextStickerFragment.typeface != null) {
                    selectedSticker.setTypeface(TextStickerFragment.typeface);
                }
                selectedSticker.setShadowLayer(TextStickerFragment.shadowRadius, TextStickerFragment.shadowDx,
                        TextStickerFragment.shadowDy, TextStickerFragment.shadowColor);
                if (TextStickerFragment.textColorType == 0) {
                    selectedSticker.setTextColor(TextStickerFragment.textColor);
                }
                selectedSticker.setAlpha(Math.round(TextStickerFragment.textOpacity / 100.0f * 255.0f));
                stickerView.invalidate();
            }
            // Tells the Text tab to keep the current selection and not reset the input.
            StickerView.textStickerAdded = true;
            viewBg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            viewBg.requestLayout();
        }
        // The keyboard is hidden only when the keyboard page is active, and the pager returns to
        // page 1 for the next visit.
        if (textFullLayout.getVisibility() == View.VISIBLE) {
            textFullLayout.setVisibility(View.GONE);
            if (textStickerPager.getCurrentItem() == 0) {
                TextStickerFragment.hideKeyboard(imm, textInput);
            }
            textStickerPager.setCurrentItem(1);
        }
    }

    /**
     * Hides the main layout behind the sticker overlay and builds a new single-page
     * StickerFragment adapter on each call.
     */
    public void openStickerPanel() {
        stickerFullLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        FragmentPagerItems stickerPages = new FragmentPagerItems(activity);
        stickerPages.add(FragmentPagerItem.of("Fragment_Sticker1", StickerFragment.class));
        stickerPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), stickerPages));
    }

    /**
     * position indexes threeDItems. The bitmap source is the same as in onMirrorSelected, both
     * mirror containers are hidden, the shape icon is set and the shape layout is rebuilt from the
     * item's index and count.
     */
    @Override
    public void onEffectSelected(int position) {
        selectedEffect = position;
        currentBitmap = ImageUtils.loadBitmap(imagePath);

        if (filteredBitmap != null) {
            currentBitmap = filteredBitmap;
        }

        active3DMode = 1;
        mainFrameLayout.setVisibility(View.GONE);
        mainLayout1.setVisibility(View.GONE);
        shapeIcon.setImageResource(threeDItems.get(position).getIconResId());
        applyShapeLayout(threeDItems.get(position).getShapeIndex(), threeDItems.get(position).getShapeCount());
    }

    /**
     * Used by both the check and the cross button. It returns to the main layout and resets the
     * counter text, Splash.counter and the repository's sticker selection.
     */
    public void closeStickerPanel() {
        stickerFullLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        stickerCount.setText("0");
        Splash.counter = 0;
        OverlayRepository.resetStickerSelection();
    }

    /**
     * The posted Runnable runs on the main thread after 100 ms. It makes filteredBitmap non-null
     * and then replays onMirrorSelected(selectedMirrorIndex) when editMode is 0, or
     * onEffectSelected(selectedEffect) when it is 1. Both replays start from the filtered bitmap.
     */
    @Override
    public void onFilterSelected(int position) {
        gpuImageView.setFilter(OverlayRepository.getFilter(position, activity));
        // Give the GPU view time to render before reading the filtered bitmap back
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                filteredBitmap = gpuImageView.getGPUImage().getBitmapWithFilterApplied();
                currentBitmap = filteredBitmap;
                if (editMode == 0) {
                    onMirrorSelected(selectedMirrorIndex);
                } else if (editMode == 1) {
                    onEffectSelected(selectedEffect);
                }
            }
        }, 100L);
    }

    /**
     * Closes the text overlay without committing, using the same keyboard and page steps as the
     * end of addTextSticker.
     */
    public void closeTextPanel() {
        if (textStickerPager.getCurrentItem() == 0) {
            TextStickerFragment.hideKeyboard(imm, textInput);
        }
        textFullLayout.setVisibility(View.GONE);
        textStickerPager.setCurrentItem(1, true);
    }

    /**
     * Checks run in order: busy overlay, then the exit prompt when no overlay is open, then the
     * sticker overlay before the text overlay. The dialog cannot be cancelled, so the user must
     * pick Yes, which finishes with a slide animation, or No.
     */
    @Override
    public void onBackPressed() {
        if (dummyLayout.getVisibility() == View.VISIBLE) {
            ToastUtils.showToast(activity, "Please wait");
        } else {
            if (stickerFullLayout.getVisibility() == View.GONE && textFullLayout.getVisibility() == View.GONE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getResources().getString(R.string.alert_save_image));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else if (stickerFullLayout.getVisibility() == View.VISIBLE) {
                closeStickerPanel();
            } else if (textFullLayout.getVisibility() == View.VISIBLE) {
                closeTextPanel();
            }
        }
    }

    /**
     * setContentView must run before any findViewById. initViews binds the views that
     * setupClickListeners and the tab handlers use. The Text tab's handler needs textFullLayout
     * and textInput, which are assigned later in setupTextStickerTabs; that works only because the
     * handler runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);

        AppPaths.showBannerAd(this, (RelativeLayout) findViewById(R.id.adViewContainer_Banner));
        setupToolbar();
        initViews();
        setupClickListeners();
        setupBottomTabs();

        ViewTreeObserver vto = topLayer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Size the capture area as a square fitting the smaller side of the top layer
                topLayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Sizes go to dp and back to pixels. Example: a 1080x1500 px layer at density 3
                // gives 360x500 dp, so canvasSize is 360 and captureLayout becomes 1080x1080 px.
                // At density 2.625, 1080 px gives 411 dp and 1078 px, because of truncation.
                widthDp = (int) (topLayer.getMeasuredWidth() / Resources.getSystem().getDisplayMetrics().density);
                heightDp = (int) (topLayer.getMeasuredHeight() / Resources.getSystem().getDisplayMetrics().density);
                if (widthDp < heightDp) {
                    canvasSize = widthDp;
                    mirrorSize = widthDp;
                } else {
                    canvasSize = heightDp;
                    mirrorSize = heightDp;
                }
                int captureViewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, canvasSize,
                        activity.getResources().getDisplayMetrics());
                int mirrorViewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mirrorSize,
                        activity.getResources().getDisplayMetrics());
                captureLayoutParams = new LinearLayout.LayoutParams(captureViewSize, mirrorViewSize);
                captureLayout.setLayoutParams(captureLayoutParams);
            }
        });

        initOverlayViews();
        // This flag is static, so it is cleared here to keep a previous screen's text sticker from
        // counting as added.
        StickerView.textStickerAdded = false;
        setupTextStickerTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes through onBackPressed and its exit dialog. Done saves the capture area, and starts
     * Share_activity only when the save succeeded. Other items return false for default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_done:
                // After this block the view is always locked, and it is always unlocked after the
                // save, whatever its state was before.
                if (!stickerView.isLocked()) {
                    stickerView.setLocked(true);
                }
                // The drawing cache gives a bitmap of captureLayout as currently drawn, stickers
                // and frame included.
                captureLayout.setDrawingCacheEnabled(true);
                // saveBitmap sets AppPaths.lastSavedPath before the share screen is started on the
                // next line; a failed save opens no share screen.
                if (saveBitmap(captureLayout.getDrawingCache(), "Mirror")) {
                    startActivity(new Intent(getApplicationContext(), Share_activity.class));
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }

                if (stickerView.isLocked()) {
                    stickerView.setLocked(false);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Frame thumbnails from the outer frameItems list. selectedPosition holds the highlighted
     * row's index as a string; "" means none, and the start value "0" highlights the first row.
     */
    public class FrameAdapter extends RecyclerView.Adapter {
        Context context;
        String selectedPosition = "0";

        public class FrameViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RelativeLayout border;

            public FrameViewHolder(View view) {
                super(view);
                this.thumbnail = (ImageView) view.findViewById(R.id.imageView);
                this.border = (RelativeLayout) view.findViewById(R.id.border);
                this.thumbnail.setBackgroundColor(Color.LTGRAY);
            }
        }

        public FrameAdapter(Context context) {
            this.context = context;
        }

        public FrameViewHolder createHolder(ViewGroup parent, int viewType) {
            return new FrameViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_download_file2, parent, false));
        }

        public void bindHolder(FrameViewHolder holder, final int position) {
            // Only "0" and String.valueOf(position) are ever stored, so parseInt always receives
            // digits.
            if (this.selectedPosition.equals("")) {
                holder.border.setVisibility(View.INVISIBLE);
            } else if (position == Integer.parseInt(this.selectedPosition)) {
                holder.border.setVisibility(View.VISIBLE);
            } else {
                holder.border.setVisibility(View.INVISIBLE);
            }
            // The thumbnail loads from getId(), while a tap loads getIconUrl() into frameImage
            // above the capture area.
            Glide.with(this.context).load(frameItems.get(position).getId()).into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Items with a null icon URL ignore taps and leave the highlight where it was.
					// Otherwise every row is rebound to move the border.
					if (frameItems.get(position).getIconUrl() != null) {
                        Glide.with(context).load(frameItems.get(position).getIconUrl()).into(frameImage);
                        FrameAdapter.this.selectedPosition = String.valueOf(position);
                        FrameAdapter.this.notifyDataSetChanged();
                    }				}
			});
        }

        @Override
        public int getItemCount() {
            return frameItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each row gets its own view type, so RecyclerView never recycles a holder from one
            // row into another.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FrameViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * In single-image mode (0) touches do nothing; otherwise the top pane is updated from the
     * bottom one using the current mode. TopImageListener does the reverse.
     */
    class BottomImageListener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            if (selectedMirror != 0) {
                topImage.applyMirror(bottomImage, selectedMirror);
            }
        }
    }

    class TopImageListener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            if (selectedMirror != 0) {
                bottomImage.applyMirror(topImage, selectedMirror);
            }
        }
    }

    /**
     * The shape number of the source and of each target is passed along with the views. Views 3
     * and 4 are hidden in the two-shape layout, so this listener and Shape3Listener fire only in
     * the four-shape layout.
     */
    class Shape4Listener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            shapeImage1.applyShapeMirror(shapeImage4, 4, 1);
            shapeImage2.applyShapeMirror(shapeImage4, 4, 2);
            shapeImage3.applyShapeMirror(shapeImage4, 4, 3);
        }
    }

    class Shape3Listener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            shapeImage1.applyShapeMirror(shapeImage3, 3, 1);
            shapeImage2.applyShapeMirror(shapeImage3, 3, 2);
            shapeImage4.applyShapeMirror(shapeImage3, 3, 4);
        }
    }

    class Shape2Listener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            // shapeIndex is 0 in the two-shape layout and also for a four-shape item whose own
            // index is 0. Both take the else branch, which updates only view 1.
            if (shapeIndex != 0) {
                shapeImage1.applyShapeMirror(shapeImage2, 2, 1);
                shapeImage3.applyShapeMirror(shapeImage2, 2, 3);
                shapeImage4.applyShapeMirror(shapeImage2, 2, 4);
            } else {
                shapeImage1.setShapeImagePosition(shapeImage2);
            }
        }
    }

    class Shape1Listener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onImageTouched() {
            if (shapeIndex != 0) {
                shapeImage2.applyShapeMirror(shapeImage1, 1, 2);
                shapeImage3.applyShapeMirror(shapeImage1, 1, 3);
                shapeImage4.applyShapeMirror(shapeImage1, 1, 4);
            } else {
                shapeImage2.setShapeImagePosition(shapeImage1);
            }
        }
    }

    /**
     * Adds one DrawableSticker for each selected item, decoded from its file path. An exception is
     * printed and that item skipped. The panel is then closed, which also clears the selection.
     */
    class CheckClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            for (StickerItem model : Splash.frameItems) {
                if (model.isSelected()) {
                    try {
                        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(model.getPath()))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            closeStickerPanel();
        }
    }

    /**
     * Closes the panel without adding stickers and clears the selection.
     */
    class CrossClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            closeStickerPanel();
        }
    }

    @Override
    protected void onPause() {
        // The keyboard goes down only if the text overlay is open on its keyboard page; onResume
        // raises it again under the same condition.
        if (textFullLayout.getVisibility() == View.VISIBLE && textStickerPager.getCurrentItem() == 0) {
            TextStickerFragment.hideKeyboard(imm, textInput);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (textFullLayout.getVisibility() == View.VISIBLE && textStickerPager.getCurrentItem() == 0) {
            TextStickerFragment.showKeyboard(imm, textInput);
        }
        super.onResume();
    }
}
