/*
 * An Android editing screen that loads a saved image and lets the user lay an overlay frame, a
 * colour filter, picture stickers and text stickers over it, then saves the composed area as a
 * JPEG. onCreate wires the toolbar, views, listeners, a one-shot layout listener that makes the
 * capture area square, the filter and overlay lists, the sticker pager and the text-sticker tabs.
 * A filter choice runs through the GPU image view, and the filtered bitmap is copied into the
 * plain preview shortly after. Text stickers are built in addTextSticker from the edit box and
 * from static style fields kept on TextStickerFragment, while selectedTextSticker tracks which
 * sticker the next apply edits. The done menu locks the sticker view, captures the capture layout,
 * saves it, and opens the share screen only when the save succeeds.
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
import nortetec.doubleexposure.lib.stickerview.StickerView;
import nortetec.doubleexposure.lib.util.CustomViewPager;
import nortetec.doubleexposure.splash.Share_activity;
import nortetec.doubleexposure.splash.Splash;

import unnamed.FilterAdapter;
import unnamed.StickerFragment;
import unnamed.TextStickerFragment;
import unnamed.DrawableSticker;
import unnamed.Sticker;
import unnamed.TextSticker;
import unnamed.ToastUtils;
import unnamed.FilterItem;
import unnamed.OverlayItem;
import unnamed.StickerItem;
import unnamed.AppPaths;
import unnamed.ImageUtils;
import unnamed.Constants;
import unnamed.OverlayRepository;

/**
 * Registered as the FilterAdapter's listener in setupFilters, so taps on the filter list arrive at
 * onFilterSelected.
 */
public class OverlayActivity extends AppCompatActivity implements FilterAdapter.FilterListener {
    RelativeLayout overlayLayout, filterOverlayLayout;
    ImageView overlayImageView;

    RelativeLayout stickerLayout;
    /**
     * The activity itself, used as the Context for adapters, dialogs, drawables and pager items.
     */
    Activity activity = this;
    LinearLayout stickerCrossButton, stickerCheckButton, mainLayout, topLayer, captureLayout;
    TextView stickerCountText;
    RelativeLayout dummyLayout;
    StickerView stickerView;
    LinearLayoutManager filterLayoutManager, overlayLayoutManager;
    EditText addTextEditText;
    FilterAdapter filterAdapter;
    ArrayList<FilterItem> filterItems = new ArrayList<>();
    ArrayList<OverlayItem> overlayItems = new ArrayList<>();
    RecyclerView overlayRecyclerView, filterRecyclerView;
    ViewPager stickerViewPager;
    LinearLayout mainContainer;
    CustomViewPager textStickerPager;
    LinearLayout.LayoutParams captureLayoutParams;
    /**
     * Both are set to the same shorter side, in dp, of topLayer by GlobalLayoutListener, and are
     * then turned into the pixel width and height of a square captureLayout.
     */
    int captureSide, captureSideDp;
    LinearLayout overlayButton, filterButton, stickerButton, textButton;
    /**
     * The most recently created text sticker; addTextSticker also copies it into
     * selectedTextSticker.
     */
    TextSticker newTextSticker;
    /**
     * Null means the next apply in addTextSticker creates a new sticker; non-null means it edits
     * this one. It is cleared when a text sticker is deleted, and in btnText when no text sticker
     * has been added yet.
     */
    TextSticker selectedTextSticker = null;
    LinearLayout textFullLayout;

    InputMethodManager inputMethodManager;

    ImageView imagePreview;
    GPUImageView gpuImageView;
    String imagePath;
    /**
     * topLayer's measured size converted to dp; GlobalLayoutListener takes the smaller of the two
     * as the capture side.
     */
    int measuredWidthDp, measuredHeightDp;
    final String overlayTag = "overlay";
    boolean firstRun = true;

    /**
     * Returns false, with a toast and nothing recorded, when storage is not mounted or the write
     * fails.
     */
    private boolean saveBitmap(Bitmap captureBitmap, String name) {
        File file = null;
        // A target file is chosen only when external storage is mounted; otherwise file stays null
        // and the method reports failure below.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The app folder sits directly under the external storage root, named by
            // AppPaths.folderName, and is created the first time it is needed.
            File externalAppDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + AppPaths.folderName);
            if (!externalAppDir.exists()) {
                externalAppDir.mkdirs();
            }
            // The file name is the given name, an underscore, a 14-digit stamp running from year
            // down to second, and ".jpg".
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
            String format = s.format(new Date());
            file = new File(externalAppDir.getAbsolutePath() + "/" + name + "_" + format + ".jpg");
        }
        if (file == null) {
            ToastUtils.showToast(OverlayActivity.this, "Image Not Saved");
            return false;
        }
        // try-with-resources closes the stream even when compress or flush throws; quality 100 is
        // the highest JPEG quality.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            captureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showToast(OverlayActivity.this, "Image Not Saved");
            return false;
        }
        ToastUtils.showToast(OverlayActivity.this, "Image Saved Successfully");
        // Asks the media scanner to index the new file so other apps' media listings can pick it
        // up.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        // The shared AppPaths field is written only on this success path, after the file has been
        // written.
        AppPaths.lastSavedPath = file.getPath();
        return true;
    }

    /**
     * Installs the layout's toolbar as the action bar with a custom back indicator, whose taps
     * reach onOptionsItemSelected as android.R.id.home; the title goes into a TextView inside the
     * toolbar rather than the action bar's own title.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_selector);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText(getResources().getString(R.string.OverlayActivity_Title));
    }

    /**
     * Must run right after setContentView and before setListeners, setupFilters and
     * setupTextSticker, since they all use the fields filled here. Besides looking up views, it
     * loads the image and sets the starting state: the overlay list is shown, the filter list is
     * hidden and the overlay button is highlighted.
     */
    private void findViews(){
        overlayButton = (LinearLayout) findViewById(R.id.btnOverlay);
        filterButton = (LinearLayout) findViewById(R.id.btnFilter);
        stickerButton = (LinearLayout) findViewById(R.id.btnSticker);
        textButton = (LinearLayout) findViewById(R.id.btnText);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        topLayer = (LinearLayout) findViewById(R.id.topLayer);
        captureLayout = (LinearLayout) findViewById(R.id.captureLayout);
        gpuImageView = (GPUImageView) findViewById(R.id.gpuImageView);
        imagePreview = (ImageView) findViewById(R.id.imageView);
        overlayImageView = (ImageView) findViewById(R.id.imageViewOverlay);

        overlayRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_overlay);
        overlayLayoutManager
                = new LinearLayoutManager(OverlayActivity.this, LinearLayoutManager.HORIZONTAL, false);
        overlayRecyclerView.setLayoutManager(overlayLayoutManager);

        filterRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_filter);
        filterLayoutManager
                = new LinearLayoutManager(OverlayActivity.this, LinearLayoutManager.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(filterLayoutManager);

        overlayLayout = (RelativeLayout) findViewById(R.id.rel_overlay);
        filterOverlayLayout = (RelativeLayout) findViewById(R.id.rel_filter);

        // The image path must come in the launching intent under Constants.EXTRA_SAVED_IMAGE.
        imagePath = getIntent().getExtras().getString(Constants.EXTRA_SAVED_IMAGE);
        // The one prepared bitmap feeds both views: the GPU view applies filters to it, and the
        // plain ImageView shows the result that onFilterSelected copies back.
        Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePath);
        Bitmap outputBitmap = ImageUtils.prepareBitmap(decodedBitmap);

        gpuImageView.setImage(outputBitmap);
        imagePreview.setImageBitmap(outputBitmap);

        stickerCrossButton = (LinearLayout) findViewById(R.id.stickerCross);
        stickerCheckButton = (LinearLayout) findViewById(R.id.stickerCheck);
        stickerCountText = (TextView) findViewById(R.id.stickerCount);

        // Same id as mainLayout above, so mainContainer and mainLayout refer to one view.
        mainContainer = (LinearLayout) findViewById(R.id.mainLayout);
        mainContainer.setVisibility(View.VISIBLE);
        stickerLayout = (RelativeLayout) findViewById(R.id.stickerFullLayout);
        stickerLayout.setVisibility(View.GONE);
        stickerView = (StickerView) findViewById(R.id.sticker_view);
        stickerView.setBackgroundColor(Color.WHITE);
        // The sticker view starts out editable; onOptionsItemSelected locks it only while the
        // capture is taken.
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        overlayLayout.setVisibility(Constants.VISIBLE);
        filterOverlayLayout.setVisibility(Constants.HIDDEN);
        // The arguments are colour resource ids for the overlay, filter, sticker and text buttons
        // in that order; transparent marks the active tab.
        setButtonColors(R.color.transparent, R.color.white, R.color.white, R.color.white);
    }

    private void setListeners(){
        stickerCheckButton.setOnClickListener(new ApplyStickersListener());
        stickerCrossButton.setOnClickListener(new CancelClickListener());
    }

    private void setupFilters() {
        // clear() empties the previous list object, and the field is then replaced by the
        // repository's list.
        filterItems.clear();
        filterItems = OverlayRepository.getFilterItems();
        filterAdapter = new FilterAdapter(activity, filterItems);
        filterRecyclerView.setAdapter(filterAdapter);

        // OverlayAdapter reads the overlayItems field directly rather than a list passed to it, so
        // the field must be assigned before the adapter binds.
        overlayItems = OverlayRepository.getOverlayItems(activity);
        overlayAdapter = new OverlayAdapter(activity);
        overlayRecyclerView.setAdapter(overlayAdapter);
    }

    /**
     * Clears any sticker selection left in the repository so a new screen starts with none
     * selected. The pager's adapter is not set here; showStickerPanel sets a fresh one each time
     * the panel opens.
     */
    private void setupViewPager() {
        OverlayRepository.resetStickerSelection();
        stickerViewPager = (ViewPager) findViewById(R.id.viewpager);
        dummyLayout = (RelativeLayout) findViewById(R.id.dummyRl);
        // An empty click listener makes dummyLayout clickable, so it takes taps instead of passing
        // them to the views beneath it; while it is visible, onBackPressed only shows "Please
        // wait".
        dummyLayout.setOnClickListener(new DummyClickListener());
    }

    private void setupTextSticker() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        addTextEditText = (EditText) findViewById(R.id.addTxtEditText);
        textFullLayout = (LinearLayout) findViewById(R.id.textFullLayout);

        // The text-sticker tab layout is inflated into the tabTextSticker container first, and the
        // pager and tab strip are then found inside it.
        ViewGroup container = (ViewGroup) findViewById(R.id.tabTextSticker);
        View view = LayoutInflater.from(this)
                .inflate(R.layout.viewpager_text_sticker, container, false);
        container.addView(view);

        textStickerPager = (CustomViewPager) findViewById(R.id.viewPagerTextSticker);
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertextsticker);

        // Swiping is turned off, so pages change only through tab taps or setCurrentItem.
        textStickerPager.setPagingEnabled(false);

        final LayoutInflater inflater = LayoutInflater.from(viewPagerTab.getContext());

        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                ImageView view = (ImageView) inflater.inflate(R.layout.custom_tab_text_sticker_layout, container, false);
                // Tab icons by position: 0 keyboard, 1 font style, 2 font colour, 3 adjust. Page 0
                // is the one PageChangeListener ties to the on-screen keyboard.
                switch (position) {
                    case 0:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.keyboard_btn));
                        break;
                    case 1:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.font_style_btn));
                        break;
                    case 2:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.font_color_btn));
                        break;
                    case 3:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.adjust_btn));
                        break;
                    default:
                        // Four pages are added below, so only positions 0 to 3 occur; a fifth page
                        // with no matching case would throw here.
                        throw new IllegalStateException("Invalid position: " + position);
                }

                return view;
            }
        });

        FragmentPagerItems pages = new FragmentPagerItems(activity);
        pages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        pages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        pages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));
        pages.add(FragmentPagerItem.of("Fragment_Text", TextStickerFragment.class));

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        textStickerPager.setAdapter(adapter);
        viewPagerTab.setViewPager(textStickerPager);
        // Opening on page 1 keeps the keyboard closed at start, since only page 0 shows it.
        textStickerPager.setCurrentItem(1, true);
        textStickerPager.addOnPageChangeListener(new PageChangeListener());
        // Registered here, after findViews has set stickerView, so add, delete and select events
        // for text stickers reach StickerEventListener.
        stickerView.setOnStickerOperationListener(new StickerEventListener());
    }

    /**
     * Does nothing on purpose; its only effect is to make dummyLayout consume taps.
     */
    class DummyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Walks every item in Splash.frameItems and adds each selected one to the sticker view as a
     * DrawableSticker decoded from its file path. A failure on one item is printed and skipped, so
     * the remaining selected items are still added. hideStickerPanel then clears the selection and
     * the counter.
     */
    class ApplyStickersListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            for (StickerItem stickerItem : Splash.frameItems) {
                if (stickerItem.isSelected()) {
                    try {
                        stickerView.addSticker(new DrawableSticker(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeFile(stickerItem.getPath()))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            hideStickerPanel();
        }
    }

    /**
     * Closes the panel without adding anything; hideStickerPanel still clears the selection, so it
     * does not carry over to the next opening.
     */
    class CancelClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            hideStickerPanel();
        }
    }

    /**
     * Each argument is a colour resource id, resolved through getResources().getColor, not a
     * packed colour value.
     */
    public void setButtonColors(int color1, int color2, int color3, int color4){
        overlayButton.setBackgroundColor(getResources().getColor(color1));
        filterButton.setBackgroundColor(getResources().getColor(color2));
        stickerButton.setBackgroundColor(getResources().getColor(color3));
        textButton.setBackgroundColor(getResources().getColor(color4));
    }

    /**
     * Shows the given text as is; hideStickerPanel resets it to "0".
     */
    public void setStickerCount(String count){
        stickerCountText.setText(count);
    }

    /**
     * Applies the edit box as a text sticker. If selectedTextSticker is set, it is edited;
     * otherwise a new sticker is created, added and made the selected one. With backgrounds
     * enabled, type 0 tints the stroke_rect drawable with backgroundValue and scales it to the
     * edit box's size. Any other type treats backgroundValue as a drawable resource id, tiles it
     * across viewBg and takes a snapshot of that view. Empty text changes no sticker, but an open
     * text panel is still closed.
     */
    public void addTextSticker(View view) {
        View viewBg = findViewById(R.id.viewBG);

        String textToSet = addTextEditText.getText().toString();
        // The edit box's measured size sets the background bitmap's size, so the box must already
        // be laid out: the bitmap calls below need positive widths and heights.
        int textWidth = addTextEditText.getMeasuredWidth();
        int textHeight = addTextEditText.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewBg.getLayoutParams();
        // viewBg is sized to the edit box so that a snapshot of it in the tiled-background case
        // covers the same area as the text.
        layoutParams.height = textHeight;
        layoutParams.width = textWidth;
        viewBg.setLayoutParams(layoutParams);
        viewBg.requestLayout();

        if (!addTextEditText.getText().toString().equals("")) {

            if (selectedTextSticker != null) {
                selectedTextSticker.setText(textToSet);
                selectedTextSticker.setTypeface(addTextEditText.getTypeface());
                selectedTextSticker.setTextColor(addTextEditText.getCurrentTextColor());
                // A transparent drawable is used whenever TextStickerFragment.backgroundEnabled is
                // false.
                Drawable bgDrawable = ContextCompat.getDrawable(activity, R.drawable.transparent_background);

                if (TextStickerFragment.backgroundEnabled) {
                    if (TextStickerFragment.backgroundType == 0) {
                        Drawable resource = activity.getResources().getDrawable(R.drawable.stroke_rect);
                        // LightingColorFilter multiplies each channel by the first colour and then
                        // adds the second; passing backgroundValue as both pulls the stroke
                        // rectangle toward that colour.
                        resource.setColorFilter(new LightingColorFilter(TextStickerFragment.backgroundValue, TextStickerFragment.backgroundValue));
                        int w = resource.getIntrinsicWidth();
                        // getIntrinsicWidth returns -1 for drawables with no fixed size, so both
                        // sides are clamped to at least 1 before createBitmap. The result is
                        // scaled to the text size right after anyway.
                        if (w <= 0) {
                            w = 1;
                        }
                        int h = resource.getIntrinsicHeight();
                        if (h <= 0) {
                            h = 1;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        resource.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        resource.draw(canvas);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, textWidth, textHeight, true);
                        bgDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                        // backgroundOpacity is a percentage turned into a 0–255 alpha: 100 gives
                        // 255, and 50 gives round(127.5) = 128.
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100f * 255));
                    } else {
                        // In this branch backgroundValue is a drawable resource id, whereas in the
                        // type 0 branch it is a colour.
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TextStickerFragment.backgroundValue));
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        viewBg.setBackgroundDrawable(bitmapDrawable);

                        Bitmap returnedBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(returnedBitmap);
                        // Re-laying out viewBg at its current bounds before drawing makes it
                        // render with the tiled background just set; the snapshot is textWidth by
                        // textHeight pixels.
                        viewBg.layout(viewBg.getLeft(), viewBg.getTop(), viewBg.getRight(), viewBg.getBottom());
                        viewBg.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), returnedBitmap);
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100f * 255));
                    }
                }

                selectedTextSticker.setDrawable(bgDrawable);
                selectedTextSticker.setShadowLayer(TextStickerFragment.shadowRadius, TextStickerFragment.shadowDx, TextStickerFragment.shadowDy, TextStickerFragment.shadowColor);
                // When editing, the alpha comes from the edit box's paint, which
                // onTextStickerSelected set from the sticker. A new sticker takes its alpha from
                // TextStickerFragment.textOpacity instead.
                selectedTextSticker.setAlpha(addTextEditText.getPaint().getAlpha());
                selectedTextSticker.resizeText();
                stickerView.invalidate();
            } else {

                Drawable bgDrawable = ContextCompat.getDrawable(activity, R.drawable.transparent_background);
                if (TextStickerFragment.backgroundEnabled) {
                    if (TextStickerFragment.backgroundType == 0) {
                        Drawable resource = activity.getResources().getDrawable(R.drawable.stroke_rect);
                        resource.setColorFilter(new LightingColorFilter(TextStickerFragment.backgroundValue, TextStickerFragment.backgroundValue));
                        int w = resource.getIntrinsicWidth();
                        if (w <= 0) {
                            w = 1;
                        }
                        int h = resource.getIntrinsicHeight();
                        if (h <= 0) {
                            h = 1;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        resource.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        resource.draw(canvas);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, textWidth, textHeight, true);
                        bgDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100f * 255));
                    } else {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TextStickerFragment.backgroundValue));
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        viewBg.setBackgroundDrawable(bitmapDrawable);

                        Bitmap returnedBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(returnedBitmap);
                        viewBg.layout(viewBg.getLeft(), viewBg.getTop(), viewBg.getRight(), viewBg.getBottom());
                        viewBg.draw(canvas);
                        bgDrawable = new BitmapDrawable(getResources(), returnedBitmap);
                        bgDrawable.setAlpha(Math.round(TextStickerFragment.backgroundOpacity / 100f * 255));
                    }
                }
                newTextSticker = new TextSticker(activity);
                newTextSticker.setDrawable(bgDrawable);
                newTextSticker.setText(textToSet);
                newTextSticker.resizeText();
                // Adding fires onStickerAdded, which fits text stickers in the view. The sticker
                // then becomes the selected one, so later applies edit it rather than adding more.
                stickerView.addSticker(newTextSticker);
                selectedTextSticker = newTextSticker;

                // The typeface is applied only when the fragment has chosen one; otherwise the
                // sticker keeps its default.
                if (TextStickerFragment.typeface != null) {
                    selectedTextSticker.setTypeface(TextStickerFragment.typeface);
                }

                selectedTextSticker.setShadowLayer(TextStickerFragment.shadowRadius, TextStickerFragment.shadowDx, TextStickerFragment.shadowDy, TextStickerFragment.shadowColor);

                // Only colour type 0 sets a plain text colour here; other types leave the
                // sticker's colour as it is.
                if (TextStickerFragment.textColorType == 0) {
                    selectedTextSticker.setTextColor(TextStickerFragment.textColor);
                }
                selectedTextSticker.setAlpha(Math.round((TextStickerFragment.textOpacity / 100f) * 255));
                stickerView.invalidate();
            }
            // A static flag read by btnText: once set, opening the text panel no longer resets the
            // input and selection. onCreate resets it for each new screen.
            StickerView.textStickerAdded = true;
            // viewBg goes back to wrap-content after serving as the snapshot source, undoing the
            // sizing done at the top.
            viewBg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            viewBg.requestLayout();
        }

        // The keyboard is hidden only on page 0, the only page that shows it, and the pager
        // returns to page 1 so the next opening does not start on the keyboard.
        if (textFullLayout.getVisibility() == View.VISIBLE) {
            textFullLayout.setVisibility(View.GONE);
            if (textStickerPager.getCurrentItem() == 0)
                TextStickerFragment.hideKeyboard(inputMethodManager, addTextEditText);
            textStickerPager.setCurrentItem(1);
        }
    }

    /**
     * Keeps selectedTextSticker in step with the sticker view. It fits each added text sticker,
     * clears the selection when a text sticker is deleted, and on text-sticker selection loads
     * that sticker into the edit box. Non-text stickers are ignored in every callback.
     */
    class StickerEventListener implements StickerView.OnStickerOperationListener {
        @Override
        public void onStickerAdded(Sticker sticker) {

            if (sticker instanceof TextSticker) {
                stickerView.fitSticker(sticker);
                stickerView.invalidate();
            }
        }

        @Override
        public void onStickerFlipped(Sticker sticker) {

        }

        @Override
        public void onStickerDoubleTapped(Sticker sticker) {

        }

        @Override
        public void onStickerDragged(Sticker sticker) {

        }

        @Override
        public void onStickerDeleted(Sticker sticker) {
            // With the selection cleared, the next apply in addTextSticker creates a new sticker
            // instead of editing the deleted one.
            if (sticker instanceof TextSticker) {
                selectedTextSticker = null;
                stickerView.invalidate();
            }
        }

        @Override
        public void onTextStickerSelected(Sticker sticker) {
            if (sticker instanceof TextSticker) {
                selectedTextSticker = (TextSticker) sticker;
                textFullLayout.setVisibility(View.VISIBLE);
                // Text, typeface, colour and alpha are copied into the edit box so that a
                // following addTextSticker writes the same values back unless the user changes
                // them.
                addTextEditText.setText(selectedTextSticker.getText().toString());
                addTextEditText.setTypeface(selectedTextSticker.getTypeface());
                addTextEditText.setTextColor(selectedTextSticker.getTextColor());
                addTextEditText.getPaint().setAlpha(selectedTextSticker.getAlpha());
                // Opens on page 1 so selecting a sticker does not bring up the keyboard.
                textStickerPager.setCurrentItem(1, true);
            }
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The keyboard is shown only on page 0 and hidden on every other page.
            if (position == 0) {
                TextStickerFragment.showKeyboard(inputMethodManager, addTextEditText);
            } else {
                TextStickerFragment.hideKeyboard(inputMethodManager, addTextEditText);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Swaps the main container for the full-screen sticker layout and gives the pager a new
     * one-page adapter each time the panel opens.
     */
    public void showStickerPanel() {
        stickerLayout.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
        FragmentPagerItems stickerPages = new FragmentPagerItems(activity);
        stickerPages.add(FragmentPagerItem.of("Fragment_Sticker1", StickerFragment.class));

        FragmentPagerItemAdapter stickerAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), stickerPages);
        stickerViewPager.setAdapter(stickerAdapter);
    }

    /**
     * Shows the filter list in place of the overlay list and highlights the filter button.
     */
    public void btnFilter(View view) {
        overlayLayout.setVisibility(Constants.HIDDEN);
        filterOverlayLayout.setVisibility(Constants.VISIBLE);
        setButtonColors(R.color.white, R.color.transparent, R.color.white, R.color.white);
    }

    /**
     * Reverses btnFilter: the overlay list is shown again and the overlay button highlighted.
     */
    public void btnOverlay(View view) {
        overlayLayout.setVisibility(Constants.VISIBLE);
        filterOverlayLayout.setVisibility(Constants.HIDDEN);
        setButtonColors(R.color.transparent, R.color.white, R.color.white, R.color.white);
    }

    /**
     * Assigned in setupFilters.
     */
    OverlayAdapter overlayAdapter;

    /**
     * Lists the overlay thumbnails from overlayItems and highlights the chosen one.
     * selectedPosition is kept as a string: "" means no item has a border, and any other value is
     * parsed as the highlighted position. It starts at "0", so the first item is highlighted
     * before any tap.
     */
    public class OverlayAdapter extends RecyclerView.Adapter {

        Context context;
        String selectedPosition = "0";

        public OverlayAdapter(Context context){
            this.context = context;
        }

        public class OverlayViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RelativeLayout border;

            public OverlayViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.imageView);
                border = (RelativeLayout) view.findViewById(R.id.border);
            }
        }

        public OverlayViewHolder createOverlayViewHolder(ViewGroup parent, int viewType) {
            return new OverlayViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_download_file, parent, false));
        }

        /**
         * A tap loads the item's frame image into overlayImageView and marks the item selected,
         * but only when the item has a frame image; a tap on an item without one changes nothing.
         * notifyDataSetChanged then rebinds every row so the old border is hidden and the new one
         * shown.
         */
        public void bindHolder(final OverlayViewHolder holder, final int position) {
            if(selectedPosition.equals("")){
                holder.border.setVisibility(View.INVISIBLE);
            } else {
                if (position == Integer.parseInt(selectedPosition)) {
                    holder.border.setVisibility(View.VISIBLE);
                } else {
                    holder.border.setVisibility(View.INVISIBLE);
                }
            }
            Glide
                    .with(context)
                    .load(overlayItems.get(position).getThumbnailResId())
                    .into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(overlayItems.get(position).getFrameImage()!=null) {
                        Glide
                                .with(context)
                                .load(overlayItems.get(position).getFrameImage())
                                .into(overlayImageView);
                        // ImageView.setAlpha(int) takes 0–255, so 180 draws the frame at about 71%
                        // opacity (180 / 255 ≈ 0.706).
                        overlayImageView.setAlpha(180);
                        selectedPosition = String.valueOf(position);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return overlayItems.size();
        }

        /**
         * Returning the position as the view type gives each row its own holder pool, so a holder
         * is reused only for the same position; createOverlayViewHolder ignores the type.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((OverlayViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOverlayViewHolder(parent, viewType);
        }
    }

    public void btnSticker(View view) {
        showStickerPanel();
    }

    /**
     * Opens the text panel. Input and selection are reset only while no text sticker has been
     * added on this screen, so after the first one the box keeps its last contents.
     */
    public void btnText(View view) {
        textFullLayout.setVisibility(View.VISIBLE);
        if (!StickerView.textStickerAdded) {
            TextStickerFragment.resetTextInput(addTextEditText, activity);
            selectedTextSticker = null;
        }
    }

    /**
     * Also clears Splash.counter, the count label and the repository selection, so every opening
     * of the sticker panel starts from zero.
     */
    public void hideStickerPanel() {
        stickerLayout.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
        stickerCountText.setText("0");
        Splash.counter = 0;
        OverlayRepository.resetStickerSelection();
    }

    @Override
    public void onFilterSelected(int position) {
        // A Handler made without arguments posts to the calling thread's looper. The preview is
        // refreshed 100 ms after the filter is set, from the GPU image's filtered bitmap.
        gpuImageView.setFilter(OverlayRepository.getFilter(position, activity));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imagePreview.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
            }
        }, 100);
    }

    /**
     * Hides the keyboard only when the keyboard page is current, closes the panel and leaves the
     * pager on page 1 for the next opening.
     */
    public void hideTextPanel() {
        if (textStickerPager.getCurrentItem() == 0) {
            TextStickerFragment.hideKeyboard(inputMethodManager, addTextEditText);
        }
        textFullLayout.setVisibility(View.GONE);
        textStickerPager.setCurrentItem(1, true);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: the dummy overlay blocks back entirely; with no panel open, a
        // confirmation dialog appears; otherwise the sticker panel is closed before the text
        // panel.
        if (dummyLayout.getVisibility() == View.VISIBLE) {
            ToastUtils.showToast(activity, "Please wait");
        } else {
            if(stickerLayout.getVisibility() == View.GONE && textFullLayout.getVisibility() == View.GONE) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(getResources().getString(R.string.alert_save_image));
                alertDialogBuilder.setPositiveButton("Yes", new ExitConfirmListener());
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Not cancelable, so only the Yes or No buttons close the dialog.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            } else if(stickerLayout.getVisibility() == View.VISIBLE) {
                hideStickerPanel();
            } else if(textFullLayout.getVisibility() == View.VISIBLE) {
                hideTextPanel();
            }
        }
    }

    /**
     * Yes closes the screen with a slide-to-the-right transition; nothing is saved on this path.
     */
    class ExitConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
    }

    /**
     * The order matters: findViews fills the fields that setListeners, setupFilters and
     * setupTextSticker use. textStickerAdded is static, so it is reset here for each new screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        setupToolbar();
        findViews();
        setListeners();
        // Registered before the first layout pass, so GlobalLayoutListener runs once topLayer has
        // been measured.
        topLayer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new GlobalLayoutListener());
        setupFilters();
        setupViewPager();
        StickerView.textStickerAdded = false;
        setupTextSticker();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        // The done item captures and saves. Home goes through onBackPressed, so the same
        // confirmation and panel handling apply. Any other item returns false.
        switch (item.getItemId()) {
            case R.id.menu_done:

                // The sticker view is locked while the drawing cache is read and saved.
                if (!stickerView.isLocked()) {
                    stickerView.setLocked(true);
                }
                captureLayout.setDrawingCacheEnabled(true);
                // The drawing cache holds the current rendering of captureLayout: the image,
                // overlay and stickers inside it.
                Bitmap captureBitmap = captureLayout.getDrawingCache();
                // A failed save opens no share screen.
                if (saveBitmap(captureBitmap, "Blend")) {
                    Intent shareIntent = new Intent(activity, Share_activity.class);
                    startActivity(shareIntent);

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                // The view is always unlocked again after capture, whether or not the save worked,
                // so editing can continue.
                if (stickerView.isLocked()) {
                    stickerView.setLocked(false);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    /**
     * While the text panel is open on the keyboard page, the keyboard is hidden on pause and shown
     * again on resume in onResume.
     */
    @Override
    protected void onPause() {
        if (textFullLayout.getVisibility() == View.VISIBLE) {
            if (textStickerPager.getCurrentItem() == 0)
                TextStickerFragment.hideKeyboard(inputMethodManager, addTextEditText);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (textFullLayout.getVisibility() == View.VISIBLE) {
            if (textStickerPager.getCurrentItem() == 0)
                TextStickerFragment.showKeyboard(inputMethodManager, addTextEditText);
        }
        super.onResume();
    }

    /**
     * Makes captureLayout a square that fits inside topLayer. It removes itself first so it runs
     * only once. It converts the measured size to dp with the system density, takes the shorter
     * side and converts it back to pixels with the app's display metrics. Example at density 3.0:
     * 1080 × 1500 px becomes 360 × 500 dp, the side is 360 dp, and captureLayout becomes 1080 ×
     * 1080 px.
     */
    class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

        @Override
        public void onGlobalLayout() {
            //noinspection deprecation
            topLayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // The int cast drops the fraction, so the square can lose a few pixels: a 1081 px
            // width at density 3.0 gives 360 dp, and so 1080 px.
            measuredWidthDp = (int) (topLayer.getMeasuredWidth()
                    / Resources.getSystem().getDisplayMetrics().density);
            measuredHeightDp = (int) (topLayer.getMeasuredHeight()
                    / Resources.getSystem().getDisplayMetrics().density);

            if(measuredWidthDp<measuredHeightDp) {
                captureSideDp = measuredWidthDp;
                captureSide = measuredWidthDp;
            } else {
                captureSideDp = measuredHeightDp;
                captureSide = measuredHeightDp;
            }

            // captureSideDp and captureSide hold the same value, so width and height come out
            // equal.
            int pxFromDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    captureSideDp,
                    activity.getResources().getDisplayMetrics());

            int pxFromDpH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    captureSide,
                    activity.getResources().getDisplayMetrics());

            captureLayoutParams = new LinearLayout.LayoutParams(pxFromDp, pxFromDpH);

            captureLayout.setLayoutParams(captureLayoutParams);
        }
    }
}
