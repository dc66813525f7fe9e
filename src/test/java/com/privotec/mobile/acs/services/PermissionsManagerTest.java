/*
 * Checks PermissionsManager's permission checks and requests against the resumed MainActivity,
 * using Robolectric shadows to see the request that was sent and to grant a permission. The camera
 * permission starts out refused, and a request for it is recorded with the manager's camera
 * request code. After the permission is granted, the single check passes, while a check of camera
 * plus audio still fails.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import android.Manifest;
import android.content.pm.PackageManager;

import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

	/**
	 * The activity is built at field initialisation, and JUnit creates a new instance for each
	 * test method, so every test starts its own activity.
	 */
	private ActivityController<MainActivity> mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void refusedPermissionIsRequestedAndReportedAsNotGranted() {
		MainActivity activity = mApp.get();
		PermissionsManager permissions = PermissionsManager.getInstance();
		// asArray packs permission names into the String[] that the multi-permission check and the
		// request take.
		String[] camera = permissions.asArray(Manifest.permission.CAMERA);
		assertFalse(permissions.hasSelfPermission(activity, Manifest.permission.CAMERA, activity));
		assertFalse(permissions.hasSelfPermissions(activity, camera));

		permissions.requestAllPermissions(activity, camera, PermissionsManager.CAMERA_REQUEST_CODE);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(PermissionsManager.CAMERA_REQUEST_CODE, request.requestCode);
		assertArrayEquals(camera, request.requestedPermissions);
		// With one granted and one denied result, hasGranted reports false.
		assertFalse(permissions.hasGranted(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));

		// Granting through the application shadow changes what later checks see; RECORD_AUDIO is
		// still not granted, so the two-permission check stays false.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(permissions.hasSelfPermission(activity, Manifest.permission.CAMERA, activity));
		assertFalse(permissions.hasSelfPermissions(activity, permissions.asArray(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
	}
}
