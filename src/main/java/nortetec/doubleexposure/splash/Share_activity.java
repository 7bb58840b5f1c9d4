/*
 * Decodes the chosen image file into the view and, on the share button, sends it with ACTION_SEND
 * through a chooser. The path comes from the intent extra, or else from AppPaths.lastSavedPath.
 */
package nortetec.doubleexposure.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.File;

import nortetec.doubleexposure.R;

import unnamed.AppPaths;
import unnamed.Constants;

/**
 * Shows a saved image and shares it. The image is the one in EXTRA_IMAGE_PATH (from My creations),
 * else the one an editor has just saved (AppPaths.lastSavedPath).
 */
public class Share_activity extends Activity {
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        imagePath = getIntent().getStringExtra(Constants.EXTRA_IMAGE_PATH);
        // Without the extra, the image is the one an editor last saved.
        if (imagePath == null) {
            imagePath = AppPaths.lastSavedPath;
        }
        ((ImageView) findViewById(R.id.imageView)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        findViewById(R.id.btnShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // A file URI to the same path that was decoded above.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                // The system chooser lists the apps that can receive the image.
                startActivity(Intent.createChooser(share, "Share image"));
            }
        });
    }
}
