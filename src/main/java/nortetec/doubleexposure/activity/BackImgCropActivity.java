/*
 * Lets the user crop a picture from a file path to a square and rotate it in 90 degree steps, then
 * hands the cropped bitmap back to the screen that started it. The path arrives in the launching
 * intent, and the crop view loads it asynchronously. The done menu item starts an asynchronous
 * crop. On success, its callback writes the result to the static Splash.sharedBitmap and finishes
 * with RESULT_OK. Leaving by back or the up arrow sets no result, so the caller sees
 * RESULT_CANCELED and Splash.sharedBitmap stays as it was.
 */
package nortetec.doubleexposure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.io.File;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.splash.Splash;

import unnamed.Constants;

public class BackImgCropActivity extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

	Toolbar toolbar;
	ImageView leftRotateButton;
	ImageView rightRotateButton;
	CropImageView cropImageView;
	String imagePath;

	/**
	 * Must run before initCropView, which attaches listeners to the rotate buttons looked up here.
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

		// The launching intent must carry a file path under Constants.EXTRA_IMAGE_PATH;
		// BlendActivity supplies the path it resolved from the picked image.
		Bundle bundle = getIntent().getExtras();
		imagePath = bundle.getString(Constants.EXTRA_IMAGE_PATH);
		cropImageView.setImageUriAsync(Uri.fromFile(new File(imagePath)));

		leftRotateButton.setOnClickListener(new RotateLeftListener());
		rightRotateButton.setOnClickListener(new RotateRightListener());
	}

	/**
	 * Shows an error dialog when the image could not be loaded.
	 */
	@Override
	public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
		if (error != null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(getResources().getString(R.string.sdcard_error));
			alertBuilder.setPositiveButton("Ok", new ErrorDismissListener());
			// The dialog cannot be cancelled, so the Ok button, which finishes the screen, is the
			// only way out of a failed load.
			alertBuilder.setCancelable(false);
			alertBuilder.show();
		}
	}

	/**
	 * On crop image complete, if successful, stores the cropped image and
	 * finishes the activity with an OK result, otherwise shows an error toast.
	 */
	@Override
	public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
		if (result.getError() == null) {
			// The bitmap travels through this static field rather than the result intent; the
			// caller reads it in onActivityResult.
			Splash.sharedBitmap = result.getBitmap();

			setResult(RESULT_OK);
			finish();
			// Called after finish so the slide animation applies to this screen's exit.
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		} else {
			Toast.makeText(this, "Image crop failed.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared by the hardware back key and the toolbar's up arrow.
	 */
	@Override
	public void onBackPressed() {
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
			// Only starts the crop; onCropImageComplete receives the outcome later, on success or
			// failure.
			cropImageView.getCroppedImageAsync();
			break;
		default:
			// Unhandled items return false so the framework can process them.
			res = false;
			break;
		}
		return res;
	}

	class RotateLeftListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Negative degrees turn the image counterclockwise, a quarter turn per tap.
			cropImageView.rotateImage(-90);
		}
	}

	class RotateRightListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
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
