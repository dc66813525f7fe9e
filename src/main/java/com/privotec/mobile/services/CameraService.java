/*
 * Launches the app's camera, gallery and image-picker activities from a stored activity and hands
 * an overlay bitmap to the picker. No method returns a picture: each one starts an activity
 * through an Intent. The overlay bitmap is kept in a field of this singleton instead of being put
 * in the Intent, and the picker reads it back through getTransferedBitmap. setMainActivity must
 * run before any other method, since every launch goes through that activity.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;

import java.io.IOException;

@Singleton
public class CameraService {
    private Activity mMainActivity;
    @Inject
    private ApplicationService applicationService;
    @Inject
    private UtilsService mUtilsService;
    private Bitmap mBitmapToTransfer;

    /**
     * Returns the last bitmap given to setBitmapToTransfer or pickImage, which may be null.
     * Reading it does not clear it, so the same bitmap stays until it is replaced.
     */
    public Bitmap getTransferedBitmap() {
        return mBitmapToTransfer;
    }

    /**
     * True when the device has a back-facing camera or a front-facing one.
     */
    public boolean isCameraSupported() {
        return (mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    /**
     * Sends the target size under fully qualified extra keys, which differ from the short keys
     * pickImage uses, so the gallery activity must read these exact names. The isOwner flag is
     * always true from here.
     */
    public void pickFromGallery(int targetSizeX, int targetSizeY) throws IOException {

        Intent gallery = new Intent(mMainActivity, GalleryActivity.class);
        gallery.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", true);
        gallery.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeX", targetSizeX);
        gallery.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeY", targetSizeY);
        mMainActivity.startActivity(gallery);
    }

    /**
     * Chooses the overlay-manipulation picker when overlayManipulation is set, otherwise the plain
     * picker. All other options travel as Intent extras, and the switch uses the platform fade-in
     * and fade-out animations.
     */
    public void pickImage(Bitmap overlayImage, boolean overlayManipulation,
                          boolean overlayFlipX, boolean overlayFlipY,
                          int overlayOpacity, boolean frontCamera,
                          boolean showGalleryButton, int targetSizeX, int targetSizeY) {

        // Stored before the activity starts so the picker can fetch the overlay from this
        // singleton once it opens. Passing null leaves no overlay to fetch.
        setBitmapToTransfer(overlayImage);

        Class activityClass = overlayManipulation ? ImagePickerActivityWithOverlayManip.class : ImagePickerActivity.class;

        Intent imagePickerIntent = new Intent(mMainActivity, activityClass);

        imagePickerIntent.putExtra("overlayFlipX", overlayFlipX);
        imagePickerIntent.putExtra("overlayFlipY", overlayFlipY);
        imagePickerIntent.putExtra("overlayOpacity", overlayOpacity);
        imagePickerIntent.putExtra("frontCamera", frontCamera);
        imagePickerIntent.putExtra("showGalleryButton", showGalleryButton);
        imagePickerIntent.putExtra("targetSizeX", targetSizeX);
        imagePickerIntent.putExtra("targetSizeY", targetSizeY);

        mMainActivity.startActivity(imagePickerIntent);
        mMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void setBitmapToTransfer(Bitmap bitmapToTransfer) {
        mBitmapToTransfer = bitmapToTransfer;
    }

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Opens CameraActivity with no extras, so it receives no target size, overlay or camera
     * choice.
     */
    public void takePicture() throws IOException {

        Intent camera = new Intent(mMainActivity, CameraActivity.class);
        mMainActivity.startActivity(camera);
    }
}
