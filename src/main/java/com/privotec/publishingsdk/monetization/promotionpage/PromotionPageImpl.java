/*
 * Manages promotion pages for named locations. setLocation loads each location's cached page from
 * disk on a background thread; once configuration is fetched, each known location is downloaded
 * from the server, and a stored ETag lets an unchanged page be reused from the cache. New or
 * merged pages start ad-unit downloads, and ad-unit folders that no page refers to are deleted.
 * Per-location readiness sits in mLocationsReady under this object's lock, and each change is
 * forwarded to the internal delegate. show opens a ready page in a web view, and close, pause and
 * resume tear it down or reselect ad units.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPageImpl extends Source implements LocationInternalDelegate, ConfigurationFetcherDelegate {
    private final static String TAG = PromotionPageImpl.class.getSimpleName();

    LocationInternalDelegate mDelegate;
    private PublishingSDKAppInfo mAppInfo;
    private PublishingSDKFileUtils mFileUtils;
    private boolean mShown = false;

    private WebViewDelegate mWebViewDelegate;
    private PromotionPageWebView mWebView;
    private JSONObject mJson;

    /**
     * One lock object per location, created by setLocation; the disk loader thread and a 304
     * download handler both synchronize and wait/notify on it.
     */
    private Map<String, Object> mLocationsSync;
    /**
     * Locations whose disk load has finished, whether or not it succeeded; it is a synchronized
     * set because loader threads add to it while setLocation removes from it.
     */
    private Set<String> mLocationsLoadEnded;
    /**
     * A key with a null value is a location that is registered but whose page has not loaded from
     * disk or the server yet.
     */
    private Map<String, PromotionPage> mLocations;
    /**
     * Whether each location can be shown; it is read and written only while holding this object's
     * lock.
     */
    private Map<String, Boolean> mLocationsReady;

    private ConfigurationFetcherHelper mConfigurationFetcher;
    private String mStore;
    private boolean mOpenOnNewActivity;
    private String mServerDomain;
    /**
     * Back-button flag saved by close, so isClosedByBackButton can still answer after the web view
     * is gone.
     */
    private boolean mClosedByBackButton;

    /**
     * Reads the store, the new-activity flag (default false) and the server domain from the
     * "promotionPage" configuration section, and registers with the lifecycle manager so onPaused
     * and onResume are delivered.
     */
    public PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> configuration, PublishingSDKAppInfo appInfo, WebViewDelegate delegate, LocationInternalDelegate internalDelegate) {
        super(appInfo);
        mAppInfo = appInfo;
        mDelegate = internalDelegate;
        mWebViewDelegate = delegate;

        mFileUtils = new PublishingSDKFileUtils();
        mLocationsReady = new HashMap<String, Boolean>();
        mLocations = new HashMap<String, PromotionPage>();
        mLocationsSync = new HashMap<String, Object>();
        mLocationsLoadEnded = Collections.synchronizedSet(new HashSet<String>());

        mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "promotionPage", this);
        mStore = mConfigurationFetcher.getString("store");
        mOpenOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);
        mServerDomain = mConfigurationFetcher.getString("serverDomain", "promotion.ttpsdk.info");

        appLifeCycleMgr.register(this);
        mClosedByBackButton = false;
        Utils.refreshInstalledPackages(mAppInfo.getActivity().getPackageManager());
    }

    /**
     * Builds the location's request URL from the screen size in density-independent units and
     * fetches it with a conditional request. A 304 reuses the disk-loaded page, a new body is
     * parsed into a page that either replaces a missing one or is merged into the existing one,
     * and any other result reports the location as failed.
     */
    private void downloadPromotionPageForLocation(String location) {
        String orientation, url;
        int deviceHeight, deviceWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        orientation = mConfigurationFetcher.getString("orientation");
        // For example, 1080x1920 pixels at density 2.625 gives 411x731; portrait sends width 411
        // and height 731, landscape sends 731 and 411, whatever the current rotation.
        int origWidth = (int)(metrics.widthPixels/metrics.density);
        int origHeight = (int)(metrics.heightPixels/metrics.density);
        if (orientation.equals("portrait")) {
            deviceWidth = (origWidth < origHeight) ? origWidth : origHeight;
            deviceHeight = (origHeight > origWidth) ? origHeight : origWidth;
        } else if (orientation.equals("landscape")) {
            deviceWidth = (origWidth > origHeight) ? origWidth : origHeight;
            deviceHeight = (origHeight < origWidth) ? origHeight : origWidth;
        } else {
            deviceWidth = origWidth;
            deviceHeight = origHeight;
            Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(mServerDomain);
        sb.append("/rest/promotions/");
        sb.append(mConfigurationFetcher.getString("store"));
        sb.append("/");
        sb.append(mAppInfo.getAppId());
        sb.append("/");
        sb.append(location);
        sb.append("/");
        sb.append("?orientation=");
        sb.append(orientation);
        sb.append("&deviceWidth=");
        sb.append(deviceWidth);
        sb.append("&deviceHeight=");
        sb.append(deviceHeight);
        sb.append("&psdkVersion=");
        sb.append(ServiceManager.PSDK_VERSION_VALUE);
        sb.append("&osVersion=");
        sb.append(Build.VERSION.SDK_INT);
        url = sb.toString();
        String ppJsonString = null;
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        // The ETag is stored per location, so each location's page is revalidated on its own.
        String eTag = localStorage.getString("ETag-" + location);
        Map<String, String> extraHeaders = null;
        if(eTag != null) {
            extraHeaders = new HashMap<String, String>(1);
            extraHeaders.put("If-None-Match", eTag);
        }
        HttpConnector connector = new HttpConnector(null);
        ppJsonString = connector.startDownload(url, extraHeaders);

        // A null body means either "not modified" or a failed download; only the first case can
        // still succeed.
        if (ppJsonString == null) {
            if (connector.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "no changes were made to location page, no need to download");
                // wait for the cached page to finish loading from disk
                Object sync = mLocationsSync.get(location);
                // Reached only after the server answers 304, so the cached page from setLocation's
                // loader thread must exist; wait here until that thread puts it into mLocations or
                // gives up. If loading failed, pp stays null, leading to the failure report below.
                synchronized (sync) {
                    PromotionPage pp = mLocations.get(location);
                    // The checks are made inside the lock, so a notify that happened before this
                    // point is not missed; wait is skipped when the loader has already ended.
                    if (pp == null && !mLocationsLoadEnded.contains(location)) {
                        try {
                            sync.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                PromotionPage pp = mLocations.get(location);
                if (pp != null) {
                    pp.selectAndDownloadAdUnits(location);
                    return;
                }
            }
            Log.e(TAG, "failed to download content.json");
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR, null);
        } else {
            String newETag = connector.getHeader("ETag");
            if(newETag != null) {
                // A weak validator such as W/"abc" is stored as "abc" (quotes kept) before it is
                // sent back in If-None-Match.
                if(newETag.toLowerCase().startsWith("w/")) {
                    newETag = newETag.substring(2);
                }
                localStorage.setString("ETag-" + location, newETag);
            }
            try {
                JSONObject ppJson = new JSONObject(ppJsonString);
                // A body without the "promotionPage" key is rejected before a page object is
                // built.
                if (!ppJson.has("promotionPage")) {
                    Log.e(TAG, "error: missing key promotionPage");
                    onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, null);
                } else {
                    PromotionPage pp = new PromotionPage(mAppInfo, this);
                    if (!pp.fromJson(ppJson)) {
                        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, null);
                    } else {
                        PromotionPage ppPrev = mLocations.get(location);
                        // No page came from disk, so the new one is registered and starts its own
                        // downloads; otherwise the existing page object is kept and given the new
                        // data, so references to it stay valid.
                        if (ppPrev == null) {
                            mLocations.put(location, pp);
                            pp.startDownload(location);
                        } else {
                            ppPrev.mergeData(pp, location);
                        }
                        // Runs after each successful parse, so ad-unit folders dropped by the new
                        // data are removed.
                        cleanUp();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse promotionPage, exception: " + e.getMessage());
                onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, null);
            }
        }
    }

    private void loadPromotionPageForLocation(final String location) {
        // A new thread per call, so setLocation returns without waiting for disk reads.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PromotionPage pp = new PromotionPage(mAppInfo, PromotionPageImpl.this);
                Object sync = mLocationsSync.get(location);
                // Holding the location's lock while loading keeps a 304 handler from reading
                // mLocations before this finishes. The finally block marks the load ended and
                // notifies even when loading throws, so a waiting downloader is woken and a later
                // one does not wait; both then see no page.
                synchronized (sync) {
                    try {
                        pp.fromJsonFile(location);
                        // The page is recorded only if reading its file did not throw, so a failed
                        // load leaves the null placeholder.
                        mLocations.put(location, pp);
                    } catch (Exception e) {
                        return;
                    } finally {
                        mLocationsLoadEnded.add(location);
                        sync.notify();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Gathers the ad-unit IDs of every loaded page and deletes each entry in the ad-unit cache
     * folder whose name is not one of them.
     */
    public void cleanUp() {
        List<String> allAdUnitIds = new ArrayList<String>();
        for (PromotionPage pp : mLocations.values()) {
            // a location whose page has not loaded from disk (or failed to) has none
            if (pp == null) continue;
            for (AdUnit au : pp.getAdUnits()) {
                allAdUnitIds.add(au.getAdUnitId());
            }
        }
        // With no IDs at all, nothing is deleted, because every cached ad unit would otherwise be
        // removed, for instance before any page has loaded.
        if (allAdUnitIds.isEmpty()) {
            Log.w(TAG, "No ad Units found from all promotion pages - no cleaning !!!");
            return;
        }
        String adUnitsDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/";

        File f = new File(adUnitsDir);
        File[] folderContent = f.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read.
        if (folderContent == null) return;
        for (File file: folderContent) {
            if (!allAdUnitIds.contains(file.getName())) {
                Log.e(TAG, "Ariel cleanUp: " + file.getName());
                mFileUtils.removeDir(file.getAbsolutePath());
            }
        }
    }

    @Override
    public boolean close() {
        // The back-button flag is read before the web view is dropped; calling close with no open
        // view does nothing and still returns true.
        if (mWebView != null) {
            mClosedByBackButton = mWebView.isClosedByBackButton();
            mWebView.closeWebView();
            mWebView = null;
        }
        return true;
    }

    @Override
    public void enable(boolean enabled) {
        if (enabled == mEnabled) {
            return;
        }
        mEnabled = enabled;
        if (!mEnabled) {
            synchronized (PromotionPageImpl.this) {
                for (Map.Entry<String, Boolean> entry : mLocationsReady.entrySet()) {
                    onLocationFailed(entry.getKey(), PublishingSDKErrors.PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR, null);
                    mLocationsReady.put(entry.getKey(), false);
                }
            }
        }
    }

    @Override
    public Set<String> getLocations() {
        // Returns the live key set, which includes locations whose page is still a null
        // placeholder.
        return mLocations.keySet();
    }

    @Override
    public boolean isClosedByBackButton() {
        // While a page is open, the answer comes from the web view; after close it is the value
        // saved then.
        return (mWebView != null) ? mWebView.isClosedByBackButton() : mClosedByBackButton;
    }

    @Override
    public boolean isLocationReady(String location) {
        synchronized (PromotionPageImpl.this) {
            Boolean ready = mLocationsReady.get(location);
            // Unknown locations count as not ready.
            return (ready != null && ready);
        }
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location, this);
        PromotionPage pp = mLocations.get(location);
        if (pp == null) {
            Log.e(TAG, "onShown called for unknown location '" +location+ "'.");
            return;
        }
        if (caller == null || !(caller instanceof String)) {
            Log.e(TAG, "onShown for location '" +location+ "' was called without adUnitID.");
            return;
        }
    }

    @Override
    public void onClosed(final String location, Object caller) {
        mShown = false;
        mDelegate.onClosed(location, this);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PromotionPage pp = mLocations.get(location);
                if (pp != null) {
                    onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
                    pp.save();
                    pp.updateSelectedAdUnits(location);
                }
                // Reselected after this lock is left, for the reason given in onResume.
                Map<String, PromotionPage> reselect = new HashMap<String, PromotionPage>();
                synchronized (PromotionPageImpl.this) {
                    for (String readyLocation: mLocationsReady.keySet()) {
                        if (!mLocationsReady.get(readyLocation)) continue;
                        if (readyLocation.equals(location)) continue;
                        PromotionPage rpp = mLocations.get(readyLocation);
                        if (rpp != null) {
                            reselect.put(readyLocation, rpp);
                        }
                    }
                }
                for (Map.Entry<String, PromotionPage> entry : reselect.entrySet()) {
                    onLocationFailed(entry.getKey(), PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
                    entry.getValue().save();
                    entry.getValue().updateSelectedAdUnits(entry.getKey());
                }
            }
        });
        t.start();
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // we want to have session start promotion page always in the first place
                ArrayList<String> promotionPagesToDownload = new ArrayList<String>();
                for (String location: mLocations.keySet()) {
                    // sessionStart is moved to the front of the list so it is downloaded first.
                    if (location.compareTo("sessionStart") == 0) {
                        promotionPagesToDownload.add(0, location);
                    } else {
                        promotionPagesToDownload.add(location);
                    }
                }

                for (String location: promotionPagesToDownload) {
                    downloadPromotionPageForLocation(location);
                }

                Set<String> adUnitIds = new HashSet<String>();
                for (Map.Entry<String, PromotionPage> entry : mLocations.entrySet()) {
                    PromotionPage pp = entry.getValue();
                    if (pp != null) {
                        pp.getAdUnitIds(adUnitIds);
                    }
                }
            }
        });
        t.start();
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        synchronized (PromotionPageImpl.this) {
            mLocationsReady.put(location, false);
        }
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        synchronized (PromotionPageImpl.this) {
            mLocationsReady.put(location, true);
        }
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onPaused() {
        close();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Utils.refreshInstalledPackages(mAppInfo.getActivity().getPackageManager());
        // Pages are reselected after this lock is left: reselection takes the page's lock, and a
        // page that finishes loading holds that lock while it calls onLocationLoaded, which takes this one.
        Map<String, PromotionPage> reselect = new HashMap<String, PromotionPage>();
        synchronized (PromotionPageImpl.this) {
            // Failures are collected first, so mLocationsReady is not written while its key set is
            // being walked.
            List<String> locationsToFail = new ArrayList<String>();
            for (String readyLocation: mLocationsReady.keySet()) {
                if (!mLocationsReady.get(readyLocation)) continue;
                PromotionPage rpp = mLocations.get(readyLocation);
                if (rpp == null || !rpp.ensureLocationReady()) {
                    locationsToFail.add(readyLocation);
                }
            }
            for (String readyLocation: locationsToFail) {
                onLocationFailed(readyLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            }
            if (resumeState != AppLifeCycleResumeState.ALCRS_NEW_SESSION &&
                    resumeState != AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                for (String readyLocation: mLocationsReady.keySet()) {
                    if (!mLocationsReady.get(readyLocation))  continue;
                    PromotionPage rpp = mLocations.get(readyLocation);
                    if (rpp != null) {
                        reselect.put(readyLocation, rpp);
                    }
                }
            }
        }
        for (Map.Entry<String, PromotionPage> entry : reselect.entrySet()) {
            entry.getValue().save();
            entry.getValue().updateSelectedAdUnits(entry.getKey());
        }
    }

    @Override
    public void onShowFailed(String location, Object caller) { mDelegate.onShowFailed(location, this); }

    @Override
    public void onShown(String location, Object caller) {
        // The delegate is notified first; an unknown location is only logged.
        mDelegate.onShown(location, this);
        PromotionPage pp = mLocations.get(location);
        if (pp == null) {
            Log.e(TAG, "onShown called for unknown location '" +location+ "'.");
            return;
        }
    }

    /**
     * Replaces the receiver of every callback this class forwards.
     */
    public void setAltDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setLocation(String location) {
        mLocations.put(location, null);
        mLocationsSync.put(location, new Object());
        mLocationsLoadEnded.remove(location);
        loadPromotionPageForLocation(location);
    }

    @Override
    public boolean show(final String location) {
        boolean result = false;
        if (!mEnabled) {
            Log.e(TAG, "show failed, PromotionPage service is disabled");
        } else if (mShown) {
            result = true;
        } else if (isLocationReady(location)) {
            PromotionPage pp = mLocations.get(location);
            if (pp == null) {
                Log.e(TAG, "show failed, location '" + location + "' is unknown");
            } else {
                final String promotionPageUrl = pp.getPromotionPagePath();
                // The web view is created here but opened on the UI thread; the runnable reads
                // mWebView when it runs, so a close before then changes what it sees.
                mWebView = new PromotionPageWebView(this, mWebViewDelegate, pp);
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // sendIDFA defaults to true when the configuration leaves it out.
                        mWebView.openUrl(promotionPageUrl, mAppInfo.getActivity(), mStore, location, mConfigurationFetcher.getBool("sendIDFA", true), mOpenOnNewActivity);
                    }
                });
                mShown = true;
                result = true;
            }
        }
        return result;
    }

}
