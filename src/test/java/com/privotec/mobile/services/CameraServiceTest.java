/*
 * Robolectric tests for CameraService's hand-off of pictures. Each call makes MainActivity start
 * one of the app's activities. That activity asks a platform app for a result; the test builds the
 * activity, answers as the platform app would, and reads the bitmap the service hands back. The
 * answer helper does this for the camera and the gallery, checking the action asked for and that
 * the activity finishes. The image-picker test checks how the overlay settings take effect, drags
 * the overlay, and checks that the result is the photo with the overlay drawn over it at the asked
 * size.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.mpandroid.R;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {

	/**
	 * Rebuilt for every test; the service is read from the root injector once the activity exists.
	 */
	private ActivityController<MainActivity> mApp;
	private CameraService mCamera;

	@Before
	public void setUp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mCamera = DI.getRootInjector().getInstance(CameraService.class);
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/** Builds the activity MainActivity started, and answers the platform app it asked for with data. */
	private void answer(Class<? extends Activity> type, String platformAction, Intent data) {
		// getNextStartedActivity removes the intent it returns, so consecutive answer calls handle
		// consecutive starts in order.
		Intent started = shadowOf(mApp.get()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Building from the started intent hands the activity the extras CameraService put in it.
		// setup() takes it through create, start and resume, which is where it asks the platform
		// app.
		Activity activity = Robolectric.buildActivity(type, started).setup().get();
		IntentForResult platform = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(platformAction, platform.intent.getAction());
		// receiveResult calls the activity's onActivityResult with RESULT_OK and data. The
		// activity must finish afterwards, or it would stay on top of MainActivity.
		shadowOf(activity).receiveResult(platform.intent, Activity.RESULT_OK, data);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraAndGalleryHandBackTheirPicture() throws Exception {
		mCamera.takePicture();
		// A camera app returns its picture in the "data" extra. The 40x30 bitmap comes back 40
		// wide, so the camera path keeps the picture's size.
		answer(CameraActivity.class, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(40, mCamera.getTransferedBitmap().getWidth());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The gallery answers with a content URI only. Registering a 20x20 PNG under that URI
		// gives the service bytes to decode from it. The result is 64x48, the size passed to
		// pickFromGallery, so the picked picture is scaled to the asked size rather than kept at
		// 20x20.
		shadowOf(mApp.get().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		mCamera.pickFromGallery(64, 48);
		answer(GalleryActivity.class, Intent.ACTION_PICK, new Intent().setData(picked));
		assertEquals(64, mCamera.getTransferedBitmap().getWidth());
		assertEquals(48, mCamera.getTransferedBitmap().getHeight());
	}

	@Test
	public void imagePickerShowsTheOverlayAsAskedAndDrawsItWhereTheUserMovedIt() {
		Bitmap overlay = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		overlay.eraseColor(Color.RED);
		// Of these arguments, 128 reappears as the overlay's image alpha, and 100 and 80 as the
		// result's size. The assertions below also check a mirrored overlay (scaleX -1), a hidden
		// gallery button and a camera-facing extra of 1.
		mCamera.pickImage(overlay, true, true, false, 128, true, false, 100, 80);
		Intent started = shadowOf(mApp.get()).getNextStartedActivity();
		ImagePickerActivityWithOverlayManip picker = Robolectric.buildActivity(ImagePickerActivityWithOverlayManip.class, started).setup().get();
		ImageView shown = picker.findViewById(R.id.image_picker_overlay);
		assertEquals(-1f, shown.getScaleX(), 0);
		assertEquals(128, shown.getImageAlpha());
		assertEquals(View.GONE, picker.findViewById(R.id.image_picker_gallery).getVisibility());
		// the user drags the overlay half the view's width to the right, then takes the picture
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + shown.getWidth() / 2f, 10, 0));
		// Checking a nonzero width keeps the translation check meaningful, since a zero-width view
		// would expect a translation of 0.
		assertTrue(shown.getWidth() > 0);
		assertEquals(shown.getWidth() / 2f, shown.getTranslationX(), 0.5);
		// The camera button starts the platform camera for a result, with the facing chosen by
		// pickImage in its extras.
		picker.findViewById(R.id.image_picker_camera).performClick();
		IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(1, camera.intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		Bitmap photo = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The 50x40 blue photo goes in the "data" extra. The service hands back a 100x80 bitmap
		// built from it.
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Bitmap result = mCamera.getTransferedBitmap();
		assertEquals(100, result.getWidth());
		assertEquals(80, result.getHeight());
		// Robolectric's canvas records what is drawn: the photo, then the overlay over it
		String[] drawn = shadowOf(result).getDescription().split("\n");
		assertTrue(drawn[1], drawn[1].startsWith("Bitmap (50, 40) erased with 0xff0000ff"));
		assertTrue(drawn[2], drawn[2].startsWith("Bitmap (10, 10) erased with 0xffff0000"));
	}
}
