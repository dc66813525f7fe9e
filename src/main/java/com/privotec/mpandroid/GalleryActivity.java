/*
 * Runs one pick per launch. onCreate sends the pick request, and onActivityResult reads the chosen
 * image, scales it only when both sizes read from the extras under the EXTRA prefix are positive,
 * passes it to CameraService, and then finishes. A cancel, another request code or a failed read
 * still ends the activity, with nothing handed back.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;

import java.io.IOException;

/**
 * Started by CameraService.pickFromGallery: picks a picture with the platform's gallery, scales it
 * to the target size and, as the owner of the pick, hands it back through
 * CameraService.setBitmapToTransfer.
 */
public class GalleryActivity extends Activity {
	private static final String TAG = "GalleryActivity";
	private static final String EXTRA = "com.privotec.mpandroid.galleryActivity.";
	private static final int PICK_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity has a saved state while its pick request is still pending, so
		// asking again here would open a second picker.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PICTURE);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no gallery app: " + e);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				int x = getIntent().getIntExtra(EXTRA + "targetSizeX", 0), y = getIntent().getIntExtra(EXTRA + "targetSizeY", 0);
				// Example: targetSizeX 200 with targetSizeY 0 keeps the picture at its own size. A
				// null picture from the resolver is passed on as null.
				if (picture != null && x > 0 && y > 0) {
					picture = Bitmap.createScaledBitmap(picture, x, y, true);
				}
				DI.getRootInjector().getInstance(CameraService.class).setBitmapToTransfer(picture);
				Log.i(TAG, "picture picked: " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight()));
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + data.getData() + ": " + e);
			}
		}
		finish();
	}
}
