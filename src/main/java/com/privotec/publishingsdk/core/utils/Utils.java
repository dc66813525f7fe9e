/*
 * Each connectivity check goes through getActiveNetwork and treats a null context or a missing
 * connectivity service as offline. The installed packages and the advertising id live in volatile
 * static fields that background work replaces whole. Readers on other threads therefore see either
 * the old value or the new one, without locking.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for time, connectivity, installed packages and the advertising id.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Each refresh replaces this with a new unmodifiable set instead of changing it in place, so a
     * set a caller already holds never changes under it.
     */
    private static volatile Set<String> sInstalledPackages = Collections.emptySet();
    private static volatile String sAdvertisingId;

    // Current time in seconds.
    public static long now() {
        // Integer division truncates: 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is present but not connected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected network of any other type is neither wifi nor mobile.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // Cached by refreshInstalledPackages; empty until the first refresh.
    public static Set<String> getInstalledPackages() {
        return sInstalledPackages;
    }

    public static void refreshInstalledPackages(PackageManager pm) {
        try {
            Set<String> packages = new HashSet<String>();
            for (PackageInfo info : pm.getInstalledPackages(0))
                packages.add(info.packageName);
            sInstalledPackages = Collections.unmodifiableSet(packages);
        } catch (Exception e) {
            // On failure the previously cached set stays in place.
            Log.e(TAG, "failed to read installed packages: " + e);
        }
    }

    // Null until initAdvertisingId has got it.
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    // The id is fetched on a background thread, since AdvertisingIdClient blocks and refuses the main thread.
    public static void initAdvertisingId(Activity activity) {
        // Only the application context goes to the thread, so the activity is not held while the
        // binding waits.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call starts a new thread; if it fails, the previous id stays, which is
                    // null at first.
                    sAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    Log.d(TAG, "advertising id: " + sAdvertisingId);
                } catch (Exception e) {
                    Log.w(TAG, "failed to get advertising id: " + e);
                }
            }
        }).start();
    }
}
