/*
 * Checks and requests Android runtime permissions, with behaviour split on whether the device runs
 * API level 23 (M) or later. On 23 and up, checks call Context.checkSelfPermission and requests
 * call Activity.requestPermissions, whose answer Android delivers later to the activity with the
 * same request code; hasGranted(int[]) tests those results. Below 23, requestAllPermissions does
 * nothing, hasSelfPermissions returns true, and hasSelfPermission asks UtilsService and shows a
 * missing-permission message. One instance is built eagerly in a static field and takes
 * UtilsService from the root injector in its constructor.
 */
package com.privotec.mobile.acs.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

@Singleton
public class PermissionsManager {
  /**
   * Request codes handed to requestAllPermissions come back unchanged with the grant results, so a
   * caller can tell which request is being answered.
   */
  public static final int CAMERA_REQUEST_CODE = 1;
  public static final int RECORD_REQUEST_CODE = 2;
  public static final int WRITE_EXTERNAL_STORAGE_CODE = 3;
  private static final String AMOS = "M";

  /**
   * Full platform permission names, in the form checkSelfPermission and requestPermissions expect.
   */
  public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
  public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
  public static final String ADD_VOICEMAIL = "com.android.voicemail.permission.ADD_VOICEMAIL";
  public static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
  public static final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
  public static final String READ_CALENDAR = "android.permission.READ_CALENDAR";
  public static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
  public static final String READ_SMS = "android.permission.READ_SMS";
  public static final String SEND_SMS = "android.permission.SEND_SMS";
  public static final String RECEIVE_MMS = "android.permission.RECEIVE_MMS";
  public static final String RECEIVE_WAP_PUSH = "android.permission.RECEIVE_WAP_PUSH";
  public static final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";
  public static final String READ_CELL_BROADCASTS = "android.permission.READ_CELL_BROADCASTS";
  public static final String USE_SIP = "android.permission.USE_SIP";
  public static final String PROCESS_OUTGOING_CALLS = "android.permission.PROCESS_OUTGOING_CALLS";
  public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";
  public static final String WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG";
  public static final String CALL_PHONE = "android.permission.CALL_PHONE";
  public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
  public static final String CAMERA = "android.permission.CAMERA";
  public static final String BODY_SENSORS = "android.permission.BODY_SENSORS";
  public static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
  public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
  public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  public static final String READ_HISTORY_BOOKMARKS = "com.android.browser.permission.READ_HISTORY_BOOKMARKS";
  public static final String WRITE_HISTORY_BOOKMARKS = "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS";

  @Inject
  private UtilsService mUtilsService;

  /**
   * Created when the class is initialised, so DI.getRootInjector() has to be able to supply
   * UtilsService by the time any static member is first touched.
   */
  private static PermissionsManager ourInstance = new PermissionsManager();

  private PermissionsManager() {
    // Fetched from the root injector because ourInstance is built with new rather than by the
    // injector.
    this.mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
  }

  public static PermissionsManager getInstance() {
    return ourInstance;
  }

  /**
   * Activity.requestPermissions exists only from API 23, so this is reached only after
   * isAMOSAndUp; the call returns at once and the user's answer arrives asynchronously.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void internalRequestPermissions(final Activity activity, String[] permissions, final int requestCode) {
    if (activity == null) {
      throw new IllegalArgumentException("internalRequestPermissions:Given activity is null.");
    }

    activity.requestPermissions(permissions, requestCode);
  }

  /**
   * VERSION_CODES.M is API level 23; every branch on the platform version in this class goes
   * through this test.
   */
  private boolean isAMOSAndUp() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * checkSelfPermission is likewise API 23 and is only called behind isAMOSAndUp.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean permissionHasGranted(Context context, String permission) {
    int result = context.checkSelfPermission(permission);
    return hasGranted(result);
  }

  private boolean permissionHasGrantedPreAMOS(Context context, final String permission, Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("permissionHasGrantedPreAMOS:Given activity is null.");
    }

    // The message is posted with runOnUiThread so it is shown on the UI thread whatever thread the
    // check runs on.
    if (!mUtilsService.hasPermission(permission)) {
      Log.e("Service: " + permission, "permission not granted");
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mUtilsService.showMissingPermissions("missing permission: " + permission);
        }
      });
      return false;
    }

    return true;
  }

  /**
   * Copies the varargs into a fresh array, e.g. asArray(CAMERA, RECORD_AUDIO) gives a two-element
   * array in that order; null or no arguments throw.
   */
  public String[] asArray(String... permissions) {
    if (permissions == null || permissions.length == 0) {
      throw new IllegalArgumentException("There is no given permission");
    }
    String[] dest = new String[permissions.length];
    for (int i = 0, len = permissions.length; i < len; i++) {
      dest[i] = permissions[i];
    }
    return dest;
  }

  public boolean hasGranted(int grantResult) {
    return grantResult == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Fails on the first non-granted result; an empty array yields true, and a null array throws
   * NullPointerException from the loop.
   */
  public boolean hasGranted(int[] grantResults) {
    for (int grantResult : grantResults) {
      if (!hasGranted(grantResult)) {
        return false;
      }
    }
    return true;
  }

  public boolean hasSelfPermission(Context context, String permission, Activity activity) {
    boolean result = false;
    // On API 23 and up the answer comes straight from checkSelfPermission.
    if (isAMOSAndUp()) {
      result = permissionHasGranted(context, permission);
    } else {
      // the pre-M check only reports a missing permission; the result is always true
      permissionHasGrantedPreAMOS(context, permission, activity);
      result = true;
    }
    return result;
  }

  /**
   * Below API 23 nothing is checked and the result is true; on 23 and up it stops at the first
   * missing permission, and an empty array also gives true.
   */
  public boolean hasSelfPermissions(Context context, String[] permissions) {
    boolean result = true;
    if (isAMOSAndUp()) {
      for (String permission : permissions) {
        if (!permissionHasGranted(context, permission)) {
          return false;
        }
      }
    }
    return result;
  }

  /**
   * Null arguments are rejected on every version, but below API 23 no request is made, so no
   * result callback follows.
   */
  public void requestAllPermissions(Activity activity, String[] permissions, int requestCode) {
    if (activity == null || permissions == null) {
      throw new IllegalArgumentException("requestAllPermissions: activity or permissions is null.");
    }

    if (isAMOSAndUp()) {
      internalRequestPermissions(activity, permissions, requestCode);
    }
  }
}
