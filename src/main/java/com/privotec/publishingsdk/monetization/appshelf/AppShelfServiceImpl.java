package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "appShelf" pop-up source, the maker's shelf of its other apps. Its configuration comes from
 * the app-shelf server through AppShelfServer (whose first answer is the configuration's URL); it is
 * what getHouseAdsConfiguration gives the game, and its "skinUrl" names the zip of the shelf's page,
 * unzipped with the configuration beside it under <cache>/ttpsdk/appShelf. show opens that page in
 * WebViewActivity, whose broadcasts become onShown, onClicked and onClosed to the location manager
 * with this object as the caller.
 */
public class AppShelfServiceImpl extends Source implements AppShelfService, Language {
	private static final String TAG = AppShelfServiceImpl.class.getSimpleName();

	private final PublishingSDKAppInfo mAppInfo;
	private final LocationInternalDelegate mDelegate;
	private final String mStore;
	private final String mOrientation;
	private final String mServerDomain;
	private final String mShelfDir;
	private volatile String mLanguage;
	/**
	 * Empty until a configuration is downloaded; it is set before the page is fetched, so it stays
	 * set even when the page then fails.
	 */
	private volatile String mHouseAdsConfiguration = "";
	private final Set<String> mLocations = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * mFetching and mReady are read and written under this object's lock.
	 */
	private boolean mFetching = false;
	private boolean mReady = false;
	private String mShownLocation;
	private boolean mShownReported;
	private BroadcastReceiver mReceiver;

	public AppShelfServiceImpl(AppLifeCycleMgr appLifeCycleMgr, String store, Map<String, Object> config, String language, String orientation,
			PublishingSDKAppInfo appInfo, LocationInternalDelegate internalDelegate, WebViewDelegate webViewDelegate) {
		super(appInfo);
		mAppInfo = appInfo;
		mDelegate = internalDelegate;
		mStore = store;
		mLanguage = language;
		mOrientation = orientation;
		mServerDomain = new ConfigurationFetcherHelper(config, null, null).getString("serverDomain");
		// The shelf's zip, its unzipped page and configuration.json all share this folder.
		mShelfDir = appInfo.getCacheDir() + "/ttpsdk/appShelf";
		// Fetching starts in the constructor; locations set before it ends are reported when it
		// does.
		fetch();
	}

	/** Fetches the configuration and the shelf's page on a worker thread, then reports every location. */
	private void fetch() {
		synchronized (this) {
			// One fetch at a time; a request made while one runs is dropped, and the running fetch
			// reports the locations.
			if (mFetching) {
				return;
			}
			mFetching = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ready = download();
				synchronized (AppShelfServiceImpl.this) {
					// Set together under the lock, so setLocation sees either the running fetch or
					// its result.
					mReady = ready;
					mFetching = false;
				}
				// Iterates over a copy, since setLocation and clearLocations may change the set
				// meanwhile; reports go out on this worker thread.
				for (String location : new ArrayList<String>(mLocations)) {
					report(location, ready);
				}
			}
		}).start();
	}

	private boolean download() {
		AppShelfServer server = new AppShelfServer();
		String url = server.getAppShelfConfigurationUrl(null, mAppInfo.getAppId(), mStore, mLanguage, mServerDomain, mOrientation);
		// The URL is trimmed before use; no URL or no configuration means failure.
		String configuration = url == null ? null : server.getAppShelfConfiguration(url.trim());
		if (configuration == null) {
			Log.e(TAG, "failed to download the app shelf's configuration");
			return false;
		}
		mHouseAdsConfiguration = configuration;
		try {
			String skinUrl = new JSONObject(configuration).getString("skinUrl");
			// The zip is looked for under the URL's last segment: ".../a/shelf.zip" gives
			// mShelfDir + "/shelf.zip".
			String zip = mShelfDir + "/" + skinUrl.substring(skinUrl.lastIndexOf('/') + 1);
			// Unzipping runs only after a successful download.
			if (!new HttpConnector(null).startDownload(skinUrl, mShelfDir) || !new ZipDecompress(zip, mShelfDir).unzip()) {
				Log.e(TAG, "failed to download the app shelf's page " + skinUrl);
				return false;
			}
		} catch (JSONException e) {
			Log.e(TAG, "app shelf configuration without skinUrl: " + e.getMessage());
			return false;
		}
		// the page lists the apps from the configuration beside it
		new PublishingSDKFileUtils().saveStringToFile(mShelfDir + "/configuration.json", configuration);
		// Ready only when the page has index.html, the file show opens.
		return new File(mShelfDir, "index.html").isFile();
	}

	private void report(String location, boolean ready) {
		if (ready) {
			mDelegate.onLocationLoaded(location, this);
		} else {
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_APP_SHELF_FAILED_TO_DOWNLOAD_ERROR, this);
		}
	}

	@Override
	public String getHouseAdsConfiguration() {
		return mHouseAdsConfiguration;
	}

	@Override
	public void setLanguage(String language) {
		// A null or unchanged language fetches nothing.
		if (language != null && !language.equals(mLanguage)) {
			mLanguage = language;
			fetch();
		}
	}

	@Override
	public void clearLocations() {
		mLocations.clear();
	}

	/** Reported at once when the shelf is ready, after the fetch under way, or after a new try. */
	@Override
	public void setLocation(String location) {
		mLocations.add(location);
		boolean fetching, ready;
		synchronized (this) {
			fetching = mFetching;
			ready = mReady;
		}
		// While a fetch runs, the location waits for its report; after a failed fetch a new one
		// starts.
		if (ready && !fetching) {
			report(location, true);
		} else if (!fetching) {
			fetch();
		}
	}

	@Override
	public boolean isLocationReady(String location) {
		synchronized (this) {
			// Not ready while the shelf is shown, so only one show runs at a time.
			return mEnabled && mReady && mShownLocation == null && mLocations.contains(location);
		}
	}

	@Override
	public boolean show(String location) {
		if (!isLocationReady(location)) {
			return false;
		}
		final Activity activity = mAppInfo.getActivity();
		// Set before the activity starts, so its broadcasts find the location.
		mShownLocation = location;
		mShownReported = false;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts carrying this process's id count.
				if (!String.valueOf(android.os.Process.myPid()).equals(intent.getStringExtra("processId"))) {
					return;
				}
				if (WebViewActivity.ACTION_APPSHELF_SHOW.equals(intent.getAction())) {
					// sent on every resume of the activity; the location is shown once
					if (!mShownReported) {
						mShownReported = true;
						mDelegate.onShown(mShownLocation, AppShelfServiceImpl.this);
					}
				} else if (WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED.equals(intent.getAction())) {
					Log.d(TAG, "the app shelf's start animation ended");
				} else {
					// Any other action is the link broadcast; its link may be missing or empty.
					onLink(intent.getStringExtra("link"));
				}
			}
		};
		IntentFilter filter = new IntentFilter(WebViewActivity.ACTION_APPSHELF_SHOW);
		filter.addAction(WebViewActivity.ACTION_APPSHELF_LINK);
		filter.addAction(WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED);
		// Registered on the game's activity; onLink unregisters it.
		activity.registerReceiver(mReceiver, filter);
		final Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_URL, "file://" + mShelfDir + "/index.html");
		intent.putExtra(WebViewActivity.EXTRA_APP_SHELF_DIR, mShelfDir);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE);
			}
		});
		return true;
	}

	/** Every link broadcast ends the activity: a page's link (an app's store page) is a click, then the shelf is closed. */
	private void onLink(String link) {
		String location = mShownLocation;
		if (location == null) {
			return;
		}
		// A missing or empty link closes without a click.
		if (link != null && link.length() > 0) {
			mDelegate.onClicked(location, this);
			try {
				// A link no app opens is only logged; the shelf still closes.
				mAppInfo.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no activity opens " + link);
			}
		}
		mAppInfo.getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		// Cleared before onClosed, so the location can be shown again from that callback.
		mShownLocation = null;
		mDelegate.onClosed(location, this);
	}

	/** onNewIntent of the single-top activity finishes it; its close broadcast follows. */
	@Override
	public boolean close() {
		// Nothing is shown, so there is nothing to close.
		if (mShownLocation == null) {
			return false;
		}
		Intent intent = new Intent(mAppInfo.getActivity(), WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_CLOSE, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mAppInfo.getActivity().startActivity(intent);
		return true;
	}

	@Override
	public void enable(boolean enable) {
		// While disabled, isLocationReady is false and show refuses.
		mEnabled = enable;
	}

	/** WebViewActivity's close broadcast is the same for a back-button close and a plain close. */
	@Override
	public boolean isClosedByBackButton() {
		return false;
	}
}
