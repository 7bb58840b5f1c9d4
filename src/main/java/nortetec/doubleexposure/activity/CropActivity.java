/*
 * Loads the shared image URI into a square crop view, lets the user rotate it in quarter turns,
 * and crops it when the done item is tapped. The crop runs asynchronously, and its callback stores
 * the bitmap in the static Splash.sharedBitmap, which BlendActivity.initViews shows as its first
 * overlay. A load failure shows a dialog that closes the screen, while a crop failure only shows a
 * toast, so the user can try again.
 */
package nortetec.doubleexposure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.Splash;

import unnamed.AppData;
import unnamed.Constants;

/**
 * Crop screen for the first image. It reads the static AppData.selectedImageUri and, on success,
 * replaces itself with BlendActivity.
 */
public class CropActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

	Toolbar toolbar;
	ImageView leftRotateButton;
	ImageView rightRotateButton;
	CropImageView cropImageView;

	/**
	 * Must run before initCropView, which attaches listeners to the rotate buttons found here.
	 */
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbarRotate);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_selector);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		leftRotateButton = (ImageView) toolbar.findViewById(R.id.leftRotate);
		rightRotateButton = (ImageView) toolbar.findViewById(R.id.rightRotate);
	}

	private void initCropView() {
		cropImageView = (CropImageView) findViewById(R.id.cropImgView);
		cropImageView.setOnSetImageUriCompleteListener(this);
		cropImageView.setOnCropImageCompleteListener(this);
		cropImageView.setAspectRatio(1, 1);
		cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
		cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);

		// AppData.selectedImageUri must be set before this screen starts. It is the only source of the
		// image.
		cropImageView.setImageUriAsync(AppData.selectedImageUri);

		leftRotateButton.setOnClickListener(new RotateLeftListener());
		rightRotateButton.setOnClickListener(new RotateRightListener());
	}

	/**
	 * Shows an error dialog when the image could not be loaded.
	 */
	@Override
	public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
		if (error != null) {
			// Unlike BackImgCropActivity's dialog, this one is built with the app theme style.
			// Cancelling is disabled, so Ok, which finishes the screen, is the only way out.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppTheme);
			alertBuilder.setMessage(getResources().getString(R.string.sdcard_error));
			alertBuilder.setPositiveButton("Ok", new ErrorDismissListener());
			alertBuilder.setCancelable(false);
			alertBuilder.show();
		}
	}

	/**
	 * On crop image complete, if successful, stores the cropped image and
	 * opens the blend screen, otherwise shows an error toast.
	 */
	@Override
	public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
		if (result.getError() == null) {

			Splash.sharedBitmap = result.getBitmap();

			// Finishing after starting BlendActivity removes this crop screen from the back stack,
			// so back from the blend screen does not return here.
			startActivity(new Intent(getApplicationContext(), BlendActivity.class));
			finish();

			// The left-slide pair marks moving forward; back uses the right-slide pair.
			overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
		} else {
			Toast.makeText(this, "Image crop failed.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving here sets no bitmap, so Splash.sharedBitmap keeps whatever value it already had.
		finish();
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		initToolbar();
		initCropView();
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
			// Only starts the crop; onCropImageComplete receives the bitmap or the error later.
			cropImageView.getCroppedImageAsync();
			break;
		default:
			// Items not handled here return false so the framework can process them.
			res = false;
			break;
		}
		return res;
	}

	class RotateLeftListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			cropImageView.rotateImage(-90);
		}
	}

	class RotateRightListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Positive degrees turn clockwise, a quarter turn per tap.
			cropImageView.rotateImage(90);
		}
	}
	class ErrorDismissListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	}
}
