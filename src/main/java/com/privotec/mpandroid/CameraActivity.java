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

/**
 * Started by CameraService.takePicture: takes a picture with the platform's camera and hands it
 * back through CameraService.setBitmapToTransfer.
 */
public class CameraActivity extends Activity {
	private static final String TAG = "CameraActivity";
	private static final int TAKE_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after a recreation the camera request is already out and its
		// result comes to this instance.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no camera app: " + e);
				// Nothing to wait for without a camera app.
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			// Without an output file the camera app returns its picture in the "data" extra.
			Bitmap picture = (Bitmap) data.getExtras().get("data");
			DI.getRootInjector().getInstance(CameraService.class).setBitmapToTransfer(picture);
			Log.i(TAG, "picture taken: " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight()));
		}
		// Finishes on every result; a cancelled shot hands nothing back.
		finish();
	}
}
