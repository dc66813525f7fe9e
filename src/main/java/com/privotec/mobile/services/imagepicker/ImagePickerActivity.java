package com.privotec.mobile.services.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mpandroid.R;

import java.io.IOException;

/**
 * Started by CameraService.pickImage: shows the overlay CameraService holds over the screen
 * (flipped as asked, at the opacity given from 0 to 255), takes a picture with the platform's
 * camera (the front one when asked) or, when the gallery button is shown, picks one with the
 * platform's gallery, and hands back through CameraService.setBitmapToTransfer the picture at the
 * target size with the overlay drawn over it as it was shown.
 */
public class ImagePickerActivity extends Activity {
	private static final String TAG = "ImagePickerActivity";
	private static final int TAKE_PICTURE = 1;
	private static final int PICK_PICTURE = 2;

	protected ImageView mOverlayView;
	private Bitmap mOverlay;
	private CameraService mCameraService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_picker);
		mCameraService = DI.getRootInjector().getInstance(CameraService.class);
		// Read once here; withOverlay draws this bitmap, whatever the service holds later.
		mOverlay = mCameraService.getTransferedBitmap();
		mOverlayView = (ImageView) findViewById(R.id.image_picker_overlay);
		mOverlayView.setImageBitmap(mOverlay);
		// A scale of -1 mirrors the view about its pivot, by default its centre; withOverlay
		// mirrors the result the same way about its centre.
		mOverlayView.setScaleX(getIntent().getBooleanExtra("overlayFlipX", false) ? -1 : 1);
		mOverlayView.setScaleY(getIntent().getBooleanExtra("overlayFlipY", false) ? -1 : 1);
		// Opacity 0 hides the overlay; without the extra it is fully opaque.
		mOverlayView.setImageAlpha(getIntent().getIntExtra("overlayOpacity", 255));
		findViewById(R.id.image_picker_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (getIntent().getBooleanExtra("frontCamera", false)) {
					camera.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				start(camera, TAKE_PICTURE);
			}
		});
		View gallery = findViewById(R.id.image_picker_gallery);
		gallery.setVisibility(getIntent().getBooleanExtra("showGalleryButton", false) ? View.VISIBLE : View.GONE);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PICTURE);
			}
		});
	}

	private void start(Intent intent, int requestCode) {
		try {
			// Without a matching app the tap is only logged and the picker stays open.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no app for " + intent.getAction() + ": " + e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results keep the picker open for another try.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap picture = null;
		try {
			if (requestCode == TAKE_PICTURE && data.getExtras() != null) {
				// Without an output file the camera app returns its picture in the "data" extra.
				picture = (Bitmap) data.getExtras().get("data");
			} else if (requestCode == PICK_PICTURE && data.getData() != null) {
				picture = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + data.getData() + ": " + e);
		}
		// Only a picture that was read finishes the activity; otherwise the user stays in the
		// picker.
		if (picture != null) {
			Bitmap result = withOverlay(picture);
			mCameraService.setBitmapToTransfer(result);
			Log.i(TAG, "picture with overlay: " + result.getWidth() + "x" + result.getHeight());
			finish();
		}
	}

	/** The picture at the target size, the overlay drawn over it where, and as, it is shown. */
	private Bitmap withOverlay(Bitmap picture) {
		int w = getIntent().getIntExtra("targetSizeX", 0);
		int h = getIntent().getIntExtra("targetSizeY", 0);
		// Without a positive target size the picture keeps its own size.
		if (w <= 0 || h <= 0) {
			w = picture.getWidth();
			h = picture.getHeight();
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The picture is stretched to w by h; its aspect ratio is not kept.
		canvas.drawBitmap(picture, null, new Rect(0, 0, w, h), null);
		if (mOverlay != null) {
			// Converts the drag from view pixels to result pixels, e.g. 54 px on a 540 px view is
			// 108 px at w 1080; the check skips it before layout, when the sizes are 0.
			if (mOverlayView.getWidth() > 0 && mOverlayView.getHeight() > 0) {
				canvas.translate(mOverlayView.getTranslationX() * w / mOverlayView.getWidth(),
						mOverlayView.getTranslationY() * h / mOverlayView.getHeight());
			}
			canvas.scale(mOverlayView.getScaleX(), mOverlayView.getScaleY(), w / 2f, h / 2f);
			Paint paint = new Paint();
			paint.setAlpha(mOverlayView.getImageAlpha());
			canvas.drawBitmap(mOverlay, null, new Rect(0, 0, w, h), paint);
		}
		return result;
	}
}
