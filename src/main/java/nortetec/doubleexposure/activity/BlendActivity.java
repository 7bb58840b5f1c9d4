/*
 * Composes a double exposure: a square capture area holds a frame image, chosen from a thumbnail
 * strip or cropped from a picked photo, under half-transparent, edge-faded overlays. Cropping is
 * delegated to BackImgCropActivity through chained request codes: 1 then 2 adds an overlay, and 6
 * then 5 replaces the frame. The cropped bitmap comes back in Splash.sharedBitmap. The newest
 * overlay and its unfaded source are kept in static fields that the two seek bars act on. On done,
 * the capture area is snapshotted to a file and its path is passed to OverlayActivity.
 */
package nortetec.doubleexposure.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.Splash;

import unnamed.AppPaths;
import unnamed.Constants;
import unnamed.ImageUtils;
import unnamed.MultiTouchListener;
import unnamed.OverlayItem;
import unnamed.OverlayRepository;
import unnamed.ToastUtils;

public class BlendActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Size of topLayer in dp, filled in once by LayoutListener after the first layout.
	 */
	int layoutWidthDp;
	int layoutHeightDp;
	final String modeName = "blend";
	ImageView frameImage;
	/**
	 * Null until showOverlay has run, and again once the screen is destroyed. The border bar does
	 * nothing while it is null.
	 */
	public static ImageView overlayView = null;
	public static SeekBar borderSeekBar, opacitySeekBar;

	LinearLayout topLayer;
	RelativeLayout saveLayout;

	LinearLayout.LayoutParams frameParams;
	/**
	 * Both hold the smaller of the two dp sizes above, so the capture area becomes a square.
	 */
	int size;
	int squareSize;

	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;

	/**
	 * Replaced in initViews by the repository's list; index 0 is the entry that opens the photo
	 * picker instead of showing a frame.
	 */
	ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	int screenWidth;
	int screenHeight;
	private Uri selectedUri;
	LinearLayout photoLayout;
	LinearLayout backgroundLayout;
	LinearLayout blendLayout;

	LinearLayout captureLayout;
	/**
	 * The shown overlay's source, set by showOverlay and by a touch on an overlay. Read by the
	 * opacity handler and cleared by the save prompt's Yes button and when the screen is destroyed.
	 */
	public static Bitmap sourceBitmap;
	String savedImagePath;
	Activity activity = this;

	LinearLayout seekbarDisplay;
	LinearLayout backgroundDisplay;

	ThumbnailAdapter adapter;

	Toolbar toolbar;
	TextView titleView;
	/**
	 * Last edge-fade value passed to ImageUtils.fadeEdges for the newest overlay; showOverlay
	 * starts it at one sixth of the overlay's shorter side, and the opacity bar overwrites it.
	 */
	int opacity;

	/**
	 * Shows the frame thumbnails in a horizontal strip and marks the tapped one with a border;
	 * taps either swap the frame image or open the picker.
	 */
	public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {
		Context context;
		/**
		 * Position of the bordered thumbnail as a string, or the empty string for none; it starts
		 * at 1 to match the frame initViews loads first.
		 */
		String selectedIndex = "1";

		public ThumbnailAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ThumbnailHolder holder, int position) {
			bindHolder(holder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public ThumbnailHolder createHolder(ViewGroup parent, int viewType) {
			return new ThumbnailHolder(LayoutInflater.from(context).inflate(R.layout.adapter_download_file, parent, false));
		}

		public void bindHolder(ThumbnailHolder holder, final int position) {
			// The empty check comes first because Integer.parseInt would throw on an empty string.
			if (selectedIndex.equals("")) {
				holder.borderView.setVisibility(View.INVISIBLE);
			} else {
				if (position == Integer.parseInt(selectedIndex)) {
					holder.borderView.setVisibility(View.VISIBLE);
				} else {
					holder.borderView.setVisibility(View.INVISIBLE);
				}
			}

			Glide.with(context).load(items.get(position).getThumbnailResId()).into(holder.imageView);

			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Position 0 opens the picker (request 6) whose crop later replaces the frame;
					// it is marked selected at once, before any image is chosen.
					if (position == 0) {
						pickOverlayImage();
						selectedIndex = String.valueOf(position);
						notifyDataSetChanged();
					} else {
						// Entries without a frame image ignore the tap and keep the current
						// selection.
						if (items.get(position).getFrameImage() != null) {
							Glide.with(context).load(items.get(position).getFrameImage()).into(frameImage);

							selectedIndex = String.valueOf(position);
							// Rebinding every item moves the border, since each bind compares its
							// own position with selectedIndex.
							notifyDataSetChanged();
						}
					}
				}
			});
		}

		public class ThumbnailHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			RelativeLayout borderView;

			public ThumbnailHolder(View view) {
				super(view);
				imageView = (ImageView) view.findViewById(R.id.imageView);
				borderView = (RelativeLayout) view.findViewById(R.id.border);
			}
		}
	}

	/**
	 * Callers pass VISIBLE for one panel and GONE for the other: the thumbnail strip for the
	 * background tab, the seek bars for the blend tab.
	 */
	private void setPanelVisibility(int backgroundDisplayVisibility, int seekbarDisplayVisibility) {
		backgroundDisplay.setVisibility(backgroundDisplayVisibility);
		seekbarDisplay.setVisibility(seekbarDisplayVisibility);
	}

	/**
	 * Marks the active tab: the tab given R.color.transparent is the current one, and the other
	 * two get white. For example, white, transparent, white marks the background tab.
	 */
	private void setLayerColors(int photoLayerColorResourceId, int backgroundLayerColorResourceId, int blendLayerColorResourceId) {
		photoLayout.setBackgroundColor(getResources().getColor(photoLayerColorResourceId));
		backgroundLayout.setBackgroundColor(getResources().getColor(backgroundLayerColorResourceId));
		blendLayout.setBackgroundColor(getResources().getColor(blendLayerColorResourceId));
	}

	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_selector);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
		titleView.setText(getResources().getString(R.string.BlendActivity_Title));
	}

	private void initViews() {
		borderSeekBar = (SeekBar) findViewById(R.id.borderSeekbar);
		opacitySeekBar = (SeekBar) findViewById(R.id.opacitySeekbar);
		// Both bars report to onProgressChanged, which tells them apart by view id.
		borderSeekBar.setOnSeekBarChangeListener(this);
		opacitySeekBar.setOnSeekBarChangeListener(this);

		topLayer = (LinearLayout) findViewById(R.id.topLayer);

		frameImage = (ImageView) findViewById(R.id.frameImage);
		saveLayout = (RelativeLayout) findViewById(R.id.relSave);

		photoLayout = (LinearLayout) findViewById(R.id.photoLayout);
		backgroundLayout = (LinearLayout) findViewById(R.id.backgroundLayout);
		blendLayout = (LinearLayout) findViewById(R.id.blendLayout);

		seekbarDisplay = (LinearLayout) findViewById(R.id.seekbarDisplay);
		backgroundDisplay = (LinearLayout) findViewById(R.id.backgroundDisplay);
		captureLayout = (LinearLayout) findViewById(R.id.captureLayout);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		setPanelVisibility(View.VISIBLE, View.GONE);
		setLayerColors(R.color.white, R.color.transparent, R.color.white);

		// Screen size must be read before showOverlay below, which scales the bitmap to fit it.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		// The bitmap cropped in CropActivity becomes the first overlay.
		if (Splash.sharedBitmap != null) {
			showOverlay(Splash.sharedBitmap);
		}

		// The list must be loaded before the adapter is created and must hold at least two
		// entries, since entry 1 supplies the starting frame.
		items = OverlayRepository.getOverlays(activity);
		adapter = new ThumbnailAdapter(activity);
		recyclerView.setAdapter(adapter);

		Glide.with(activity).load(items.get(1).getFrameImage()).into(frameImage);
	}

	private void initClickListeners() {
		photoLayout.setOnClickListener(new PhotoClickListener());
		backgroundLayout.setOnClickListener(new BackgroundClickListener());
		blendLayout.setOnClickListener(new BlendClickListener());
	}

	/**
	 * Request 1: once a path is resolved, onActivityResult sends it to BackImgCropActivity under
	 * request 2, and that crop is added as a new overlay.
	 */
	private void pickBackgroundImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
	}

	/**
	 * Request 6: the picked image is cropped under request 5, then replaces the frame image and
	 * resizes the save area.
	 */
	private void pickOverlayImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 6);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
	}

	/**
	 * Scales the bitmap to the screen, wraps it in a new layout added to saveLayout, and points
	 * the static overlayView and sourceBitmap at it. Earlier overlays stay on screen, but the seek
	 * bars act only on the newest one.
	 */
	public void showOverlay(Bitmap bitmap) {
		Bitmap scaledBitmap = ImageUtils.scaleToFit(bitmap, screenWidth, screenHeight);

		RelativeLayout layout = new RelativeLayout(activity);

		ImageView sourceImageView = new ImageView(activity);
		sourceImageView.setImageBitmap(scaledBitmap);
		sourceImageView.setVisibility(View.INVISIBLE);
		layout.addView(sourceImageView);

		ImageView overlayImageView = new ImageView(activity);
		int width = scaledBitmap.getWidth();
		int height = scaledBitmap.getHeight();
		int value;
		// The starting fade value is one sixth of the shorter side with integer division: for 900
		// x 600, 600 / 3 = 200, then / 2 = 100. The last two branches give the same result.
		if (height < width) {
			value = height / 3 / 2;
		} else if (width < height) {
			value = width / 3 / 2;
		} else {
			value = width / 3 / 2;
		}
		opacity = value;

		overlayImageView.setImageBitmap(ImageUtils.fadeEdges(scaledBitmap, value));
		overlayImageView.setContentDescription("" + value);
		// Both branches start the overlay at alpha 125 of 255, about half opaque; setImageAlpha is
		// used only above JELLY_BEAN.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			overlayImageView.setAlpha(125);
		} else {
			overlayImageView.setImageAlpha(125);
		}
		layout.addView(overlayImageView);
		layout.setOnTouchListener(new MultiTouchListener());
		saveLayout.addView(layout);

		// Replacing the statics here retargets both seek bars to this overlay.
		overlayView = overlayImageView;
		sourceBitmap = scaledBitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results skip every case, including the call to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:

				selectedUri = data.getData();
				String picturePath = ImageUtils.pickedPath(this, selectedUri);
				// A provider with no row or no file path leaves nothing to crop.
				if (picturePath == null) {
					ToastUtils.showToast(activity, getString(R.string.sdcard_error));
					break;
				}

				Intent backImgCrop = new Intent(this, BackImgCropActivity.class);
				backImgCrop.putExtra(Constants.EXTRA_IMAGE_PATH, picturePath);
				startActivityForResult(backImgCrop, 2);
				break;
			case 2:
				// BackImgCropActivity returns RESULT_OK only after writing the crop to
				// Splash.sharedBitmap.
				if (resultCode == RESULT_OK && Splash.sharedBitmap != null) {
					showOverlay(Splash.sharedBitmap);
				}
				break;
			case 5:
				if (resultCode == RESULT_OK && Splash.sharedBitmap != null) {
					// Removes any background drawable so only the cropped bitmap shows.
					frameImage.setBackgroundResource(0);
					frameImage.setImageBitmap(Splash.sharedBitmap);
					// The save area takes the frame view's current on-screen size, read before the
					// new bitmap has been laid out.
					LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(frameImage.getWidth(), frameImage.getHeight());
					saveLayout.setLayoutParams(relativeParams);
				}
				break;
			case 6:
				selectedUri = data.getData();

				String imagePath = ImageUtils.pickedPath(this, selectedUri);
				if (imagePath == null) {
					ToastUtils.showToast(activity, getString(R.string.sdcard_error));
					break;
				}

				Intent cropImage = new Intent(this, BackImgCropActivity.class);
				cropImage.putExtra(Constants.EXTRA_IMAGE_PATH, imagePath);
				startActivityForResult(cropImage, 5);
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be cancelled, so only Yes (leave) or No (stay) closes it.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		alertBuilder.setMessage(R.string.alert_save_image);
		alertBuilder.setPositiveButton("Yes", new ConfirmSaveListener());
		alertBuilder.setNegativeButton("No", new CancelSaveListener());
		alertBuilder.setCancelable(false);
		alertBuilder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blend);

		AppPaths.showBannerAd(this, (RelativeLayout) findViewById(R.id.adView));

		// The order matters: toolbar first, then views and the adapter, then tab listeners that
		// use those views, and last the one-shot layout listener that sizes the capture area once
		// topLayer is measured.
		initToolbar();
		initViews();
		initClickListeners();

		topLayer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
	}

	@Override
	protected void onDestroy() {
		// The static fields would otherwise keep this screen's views and bitmaps alive. Only this
		// instance's are let go, so a newer instance keeps its own.
		if (borderSeekBar == findViewById(R.id.borderSeekbar)) {
			overlayView = null;
			sourceBitmap = null;
			borderSeekBar = null;
			opacitySeekBar = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_done:
			// The drawing cache is enabled just long enough to snapshot the capture area. The
			// bitmap is saved before the cache is turned off, since turning it off lets the view
			// drop that bitmap.
			captureLayout.setDrawingCacheEnabled(true);
			savedImagePath = String.valueOf(ImageUtils.saveBitmap(activity, captureLayout.getDrawingCache()));
			captureLayout.setDrawingCacheEnabled(false);
			// This screen is not finished, so back from OverlayActivity returns here.
			Intent intent = new Intent(activity, OverlayActivity.class);
			intent.putExtra(Constants.EXTRA_SAVED_IMAGE, savedImagePath);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
			break;
		default:
			res = false;
			break;
		}
		return res;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.borderSeekbar:
			// Before any overlay is shown there is nothing to fade.
			if (overlayView == null) {
				break;
			}
			// The bar runs opposite to alpha: with a max of 255, progress 55 gives alpha 200, so
			// moving right makes the overlay more transparent.
			int alpha = borderSeekBar.getMax() - progress;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				overlayView.setAlpha(alpha);
			} else {
				overlayView.setImageAlpha(alpha);
			}
			break;

		case R.id.opacitySeekbar:
			// Progress 0 is raised to 1, so fadeEdges never gets a zero fade value.
			if (progress == 0 && sourceBitmap != null) {
				overlayView.setImageBitmap(ImageUtils.fadeEdges(sourceBitmap, 1));
				overlayView.setContentDescription("1");
				opacity = 1;
			} else if (sourceBitmap != null) {
				opacitySeekBar.setEnabled(true);
				overlayView.setImageBitmap(ImageUtils.fadeEdges(sourceBitmap, progress));
				overlayView.setContentDescription("" + progress);
				opacity = progress;
			} else {
				// Without a source bitmap the bar is disabled and the user is asked to touch an
				// image first.
				opacitySeekBar.setEnabled(false);
				ToastUtils.showToast(activity, "Please touch on image first.");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Required by the listener interface; all seek bar work happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	class ConfirmSaveListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Drops the static reference to the overlay's source before the screen closes.
			sourceBitmap = null;

			finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		}
	}

	class CancelSaveListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// Removed first so the sizing runs once; setting the capture area's layout params
			// below triggers another layout pass that would otherwise call this again.
			topLayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			// Pixels are converted to whole dp and back, truncating. At density 3, a 1080 x 1400
			// px topLayer gives 360 x 466 dp; the smaller side, 360, wins, and the capture area
			// becomes 1080 x 1080 px.
			layoutWidthDp = (int) (topLayer.getMeasuredWidth() / Resources.getSystem().getDisplayMetrics().density);
			layoutHeightDp = (int) (topLayer.getMeasuredHeight() / Resources.getSystem().getDisplayMetrics().density);

			if (layoutWidthDp < layoutHeightDp) {
				size = layoutWidthDp;
				squareSize = layoutWidthDp;
			} else {
				size = layoutHeightDp;
				squareSize = layoutHeightDp;
			}

			int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, activity.getResources().getDisplayMetrics());
			int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, squareSize, activity.getResources().getDisplayMetrics());

			frameParams = new LinearLayout.LayoutParams(newWidth, newHeight);
			captureLayout.setLayoutParams(frameParams);
		}
	}

	class PhotoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pickBackgroundImage();
			// Only the tab colours change here; the panels keep whatever was showing.
			setLayerColors(R.color.transparent, R.color.white, R.color.white);
		}
	}

	class BackgroundClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			setPanelVisibility(View.VISIBLE, View.GONE);
			setLayerColors(R.color.white, R.color.transparent, R.color.white);
		}
	}

	class BlendClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			setPanelVisibility(View.GONE, View.VISIBLE);
			setLayerColors(R.color.white, R.color.white, R.color.transparent);
		}
	}
}
