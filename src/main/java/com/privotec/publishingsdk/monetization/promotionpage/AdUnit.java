/*
 * Models one promotion-page ad unit read from JSON, with its limits and a set of CreativeSet
 * entries. fromJson must run first: it fills the fields, builds the creative sets and validates
 * them, and the other methods rely on the mAdUnitId and mJson it sets. Impression and click counts
 * and the downloaded flag are kept in a SharedPreferences file per ad unit id. ensureAdUnitData
 * reloads them before they are changed or used for a download. startDownload picks creative sets
 * by weighted lottery until one downloads, and shouldShow combines the limits with install state.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {
	private static final String TAG = AdUnit.class.getSimpleName();
	private static final String AD_UNIT_ID = "adUnitId";
	private static final String AD_UNIT_VERSION = "version";
	private static final String AD_UNIT_TYPE = "type";
	private static final String AD_UNIT_BUNDLE_ID = "bundleId";
	private static final String AD_UNIT_URL = "url";
	private static final String AD_UNIT_PRIORITY = "priority";
	private static final String AD_UNIT_MIN_OS = "minOS";
	private static final String AD_UNIT_TOTAL_IMPRESSIONS = "totalImpressions";
	private static final String AD_UNIT_MAX_IMPRESSIONS = "maxImpressions";
	private static final String AD_UNIT_TOTAL_CLICKS = "totalClicks";
	private static final String AD_UNIT_MAX_CLICKS = "maxClicks";
	private static final String AD_UNIT_SELECTED = "selected";
	private static final String AD_UNIT_SHOW_EVEN_IF_INSTALLED = "showEvenIfInstalled";
	private static final String AD_UNIT_INSTALLED = "installed";
	private static final String AD_UNIT_DOWNLOADED = "downloaded";
	private static final String AD_UNIT_SHOW_ON_PURCHASED_AD = "showOnPurchasedApp";
	private static final String AD_UNIT_CREATIVE_SETS = "creativeSets";
	
	/**
	 * SharedPreferences file name prefix; the ad unit id is appended, so each unit keeps its
	 * counters in its own file.
	 */
	private static final String AD_UNIT_DATA_KEY = "adUnitGatheredData";
	private static final String AD_UNIT_DATA_IMPRESSIONS = "impressions";
	private static final String AD_UNIT_DATA_CLICKS = "clicks";
	/**
	 * Stored with the version appended, so after the version changes the unit reads as not
	 * downloaded and is fetched again.
	 */
	private static final String AD_UNIT_DATA_EXIST_ON_DISK = "existOnDisk"; 
	
	private static final String AD_UNIT_LAST_SHOWN_DATE = "lastShownDate";
	
	private static final String AD_UNIT_DEFAULT_TYPE = "Campaign Ad Unit";
	
	private String mAdUnitId;
	private int mVersion;
	private String mType;
	private String mBundleId;
	private String mUrl;
	private int mPriority;
	private int mMinSDK;
	private int mTotalImpressions;
	private int mMaxImpressions;
	private int mTotalClicks;
	private int mMaxClicks;
	private boolean mSelected;
	private boolean mShowEvenIfInstalled;
	private boolean mDownloaded;
	private boolean mShowOnPurchasedApp;
	private boolean mInstalled;
	private Set<CreativeSet> mCreativeSet;
	private JSONObject mJson;
	private PublishingSDKAppInfo mAppInfo;
	private HashMap<String, Object> mServerParams;
	private int mMaxFrequency;
	
	public AdUnit(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mCreativeSet = new HashSet<CreativeSet>();
	}

	/**
	 * True only when both ids are set and equal, so an ad unit never promotes the running app
	 * itself.
	 */
	private boolean isCurrentApp() {
		String appID = mAppInfo.getAppId();
		return (mBundleId != null && appID != null && mBundleId.equals(appID));
	}

	/**
	 * Reloading first makes the increment build on the persisted count rather than on the value
	 * from JSON: JSON totalClicks 0 with 3 stored gives 4, which is written back.
	 */
	private void logClick() {
		ensureAdUnitData();
		mTotalClicks++;
		Log.v(TAG, "AdUnitId - "+mAdUnitId+" -- Logged click. Total clicks - "+mTotalClicks+", Max clicks - "+mMaxClicks);	
		logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
	}

	private void logImpression() {
		ensureAdUnitData();		
		mTotalImpressions++;
		Log.v(TAG, "AdUnitId - "+mAdUnitId+" -- Logged impression. Total impressions - "+mTotalImpressions+", Max impressions - "+mMaxImpressions);
		logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes them to disk in the background.
	 */
	private void logToPersistentData(String fieldName, int fieldVal) {
		SharedPreferences adUnitGatheredData = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY+mAdUnitId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = adUnitGatheredData.edit();
		editor.putInt(fieldName, fieldVal);
		editor.apply();	 
	}

	private void logToPersistentData(String fieldName, boolean fieldVal) {
		SharedPreferences adUnitGatheredData = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY+mAdUnitId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = adUnitGatheredData.edit();
		editor.putBoolean(fieldName, fieldVal);
		editor.apply();	  
	}

	// picks a creative set at random, weighted by the normalized A/B testing percentages
	private CreativeSet lotteryCreativeSet(Set<CreativeSet> creativeSets) {
		CreativeSet requiredCS = null;		
		if (creativeSets.isEmpty()) {
			return null;
		}
		if (creativeSets.size() == 1) {
			return creativeSets.iterator().next();
		}
		// Weights are rescaled to whole percentages summing near 100, then a number from 1 to 100
		// picks the first set whose running total reaches it. With weights 30 and 10 the total is
		// 40 and the shares are (int)(75+0.5)=75 and 25, so a draw of 1 to 75 picks the first set
		// in iteration order. Rounding can leave the sum short: three sets of weight 1 give 33
		// each, a sum of 99, so a draw of 100 falls through to the last element of toArray. If all
		// weights are 0, 0/0 is NaN, each share casts to 0 and that last element is returned.
		float totalPercentage = 0;
		List<Pair<CreativeSet, Integer>> normalizedCS = new ArrayList<Pair<CreativeSet,Integer>>();
		for (CreativeSet cs : creativeSets) {
			totalPercentage += cs.getAbTestingPercentage();
		}		
		for (CreativeSet cs : creativeSets) {
			Integer percentage = (int)((((float)cs.getAbTestingPercentage()/totalPercentage)*100)+0.5);
			normalizedCS.add(new Pair<CreativeSet, Integer>(cs, percentage));
		}
		Random rand = new Random();
		int lotteryVal = rand.nextInt(100) + 1;
		Integer range = 0;
		for (Pair<CreativeSet, Integer> p : normalizedCS) {
			range += p.second;
			if (range >= lotteryVal) {
				requiredCS = p.first;
				break;
			}
		}		
		return requiredCS != null?requiredCS:(CreativeSet)creativeSets.toArray()[creativeSets.size()-1];
	}

	/**
	 * A version of -1 is the default fromJson uses when the key is missing, so it marks an absent
	 * version. A unit needs an id, a version, and a bundle id or a url.
	 */
	private boolean validateJson() {
		if (mAdUnitId == null) {
			Log.e(TAG, "content.json do not contain the mandatory key: "+AD_UNIT_ID);
			return false;
		}
		if (mVersion == -1) {
			Log.e(TAG, "content.json do not contain the mandatory key: "+AD_UNIT_VERSION);
			return false;
		}
		if (mBundleId == null && mUrl == null) {
			
			Log.e(TAG, "content.json do not contain the mandatory key: "+AD_UNIT_BUNDLE_ID+" + " +AD_UNIT_URL);
			Log.e(TAG, mJson.toString());
			return false;
		}
		return true;
	}

	/**
	 * Removes the files of every creative set from this unit's cache folder.
	 */
	public void delete() {
		for (CreativeSet cs : mCreativeSet) {
			cs.delete(mAdUnitId);
		}
	}

	/**
	 * Refreshes mDownloaded, mTotalImpressions and mTotalClicks from the preferences file,
	 * overwriting the values read from JSON. Disk is checked only when the downloaded flag turns
	 * from false to true and the unit has creative sets. The unit stays downloaded if at least one
	 * creative set has all its files, which checkAndMark also records on that set. Otherwise the
	 * flag is cleared and false is stored.
	 */
	public void ensureAdUnitData() {
		SharedPreferences adUnitGatheredData = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY+mAdUnitId, Context.MODE_PRIVATE);
		if (adUnitGatheredData == null) {
			return;
		}
		boolean wasDownloaded = mDownloaded;
		mDownloaded = adUnitGatheredData.getBoolean(AD_UNIT_DATA_EXIST_ON_DISK+mVersion, false);
		mTotalImpressions = adUnitGatheredData.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
		mTotalClicks = adUnitGatheredData.getInt(AD_UNIT_DATA_CLICKS, 0);		
		if (mDownloaded && mDownloaded != wasDownloaded && mCreativeSet.size() > 0) {			
			boolean csExistOnDisk = false;
			for (CreativeSet cs : mCreativeSet) {		
				csExistOnDisk = cs.checkAndMark(mAdUnitId);
				if (csExistOnDisk) {
					break;
				}
			}
			if (!csExistOnDisk) {
				Log.e(TAG, "persistence show that AdUnit was already downloaded however non of the creative sets exist on disk");
				mDownloaded = false;
				logToPersistentData(AD_UNIT_DATA_EXIST_ON_DISK+mVersion, mDownloaded);
			}
			return;
		}
	}

	/**
	 * Defaults are reset first so a reused object keeps nothing from its previous JSON. The input
	 * is copied through its string form, so toJson later writes into this copy and not into the
	 * caller's object. Returns false when the JSON cannot be read, has no creative sets, or fails
	 * validateJson. The shown CreativeSet.fromJson always returns true, so every listed set is
	 * added.
	 */
	public boolean fromJson(JSONObject json) {
		mCreativeSet.clear();
		mMaxImpressions = 10000;
		mMaxClicks = 10000;
		mPriority = 1;
		mDownloaded = false;
		mType = AD_UNIT_DEFAULT_TYPE;
		mShowEvenIfInstalled = false;
		mShowOnPurchasedApp = false;
		try {
			mJson = new JSONObject(json.toString()); //have a json copy handled by the object
			ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);
			mAdUnitId = jsonHelper.getString(AD_UNIT_ID);
			mVersion = jsonHelper.getInt(AD_UNIT_VERSION, -1);
			mType = jsonHelper.getString(AD_UNIT_TYPE);
			mBundleId = jsonHelper.getString(AD_UNIT_BUNDLE_ID);				
			mUrl = jsonHelper.getString(AD_UNIT_URL);
			mPriority = jsonHelper.getInt(AD_UNIT_PRIORITY, 1);
			// This default API level of 15 is compared with Build.VERSION.SDK_INT in
			// startDownload.
			mMinSDK = jsonHelper.getInt(AD_UNIT_MIN_OS, 15);
			mTotalImpressions = jsonHelper.getInt(AD_UNIT_TOTAL_IMPRESSIONS, 0);
			mMaxImpressions = jsonHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
			mTotalClicks = jsonHelper.getInt(AD_UNIT_TOTAL_CLICKS, 0);
			mMaxClicks = jsonHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);
			mShowEvenIfInstalled = jsonHelper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, true);
			mDownloaded = jsonHelper.getBool(AD_UNIT_DOWNLOADED, false);
			mShowOnPurchasedApp = jsonHelper.getBool(AD_UNIT_SHOW_ON_PURCHASED_AD, true);
			mSelected = jsonHelper.getBool(AD_UNIT_SELECTED, false);
			JSONArray creativeSets = jsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
			if (creativeSets == null || creativeSets.length() == 0) {
				Log.w(TAG, "adUnit with id - "+mAdUnitId+" did not contain any creative sets.");
				return false;
			}
			for (int i = 0; i < creativeSets.length(); ++i) {
				CreativeSet cs = new CreativeSet(mAppInfo);
				if (cs.fromJson(creativeSets.getJSONObject(i))) {
					mCreativeSet.add(cs);
				}
			}
			updateInstalledStatus();
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: "+e.getMessage());
			return false;
		}
		return (validateJson());
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public int getPriority() {
		return mPriority;
	}

	public boolean getSelected() {
		return mSelected;
	}

	public String getType() {
		return mType;
	}

	public int getVersion() {
		return mVersion;
	}

	public void incrementTotalClicks() {
		logClick();
	}	

	public void incrementTotalImpressions() {
		logImpression();
	}

	public boolean isDownloaded() {
		return mDownloaded;
	}

	/**
	 * Expired once either count reaches its limit; with maxClicks 1000, the 1000th click expires
	 * the unit.
	 */
	public boolean isExpired() {
		
		if (mTotalClicks >= mMaxClicks) {
			return true;
		}
		if (mTotalImpressions >= mMaxImpressions) {
			return true;
		}
		return false;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	/**
	 * Shows only when the unit is not expired, its app is not installed unless showEvenIfInstalled
	 * is set, and it is not the running app. mInstalled comes from the last updateInstalledStatus
	 * call.
	 */
	public boolean shouldShow() {
		if (isExpired()) {
			return false;
		}
		if (mInstalled && !mShowEvenIfInstalled) {
			return false;
		}
		if (isCurrentApp()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false without downloading when the device API level is below minOS. Otherwise it
	 * reloads the stored flag and returns true at once if already downloaded, then tries sets
	 * until one succeeds. On success the versioned flag is stored so later calls and
	 * ensureAdUnitData see it.
	 */
	public boolean startDownload(String promoPageFolder) {
		if (mMinSDK > Build.VERSION.SDK_INT) {
			Log.e(TAG, "Do not download, the device sdk is "+Build.VERSION.SDK_INT+", but the minimum required sdk is "+mMinSDK);
			return false;
		}		
		ensureAdUnitData();//to get latest downloaded status		

		if (mDownloaded) {
			return true;
		}
		CreativeSet cs = null;
		boolean result = false;
		
		// This loop ends when a set succeeds or none is left: each set is drawn from those not
		// tried yet, so a set whose download failed is not drawn again.
		Set<CreativeSet> untried = new HashSet<CreativeSet>(mCreativeSet);
		do{ //try CreativeSets until one download successfully or until no more CreativeSet
			cs = lotteryCreativeSet(untried);
			// lotteryCreativeSet returns null only for an empty set, which ends the loop with
			// result false.
			if (cs == null) {
				break;
			}
			untried.remove(cs);
			result = cs.startDownload(mAdUnitId);
	
		}while(!result);
		
		if (result){
			mDownloaded = true;
			logToPersistentData(AD_UNIT_DATA_EXIST_ON_DISK+mVersion, true);
			
			return true;
		}
		else {
			return false;	
		}
	}

	/**
	 * Writes the current field values back into the copied mJson and returns that same object, so
	 * callers share it with this unit. A null bundle id is written as JSONObject.NULL so the key
	 * stays present, since put with a plain null removes it. Creative sets whose toJson returns
	 * null are left out of the array.
	 */
	public JSONObject toJson() {
		try {
			mJson.put(AD_UNIT_ID, mAdUnitId);
			mJson.put(AD_UNIT_VERSION, mVersion);
			mJson.put(AD_UNIT_TYPE, mType);
			mJson.put(AD_UNIT_BUNDLE_ID, (mBundleId != null?mBundleId:JSONObject.NULL));
			mJson.put(AD_UNIT_URL, mUrl);
			mJson.put(AD_UNIT_PRIORITY, mPriority);
			mJson.put(AD_UNIT_MIN_OS, mMinSDK);
			mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
			mJson.put(AD_UNIT_TOTAL_IMPRESSIONS, mTotalImpressions);
			mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
			mJson.put(AD_UNIT_TOTAL_CLICKS, mTotalClicks);
			mJson.put(AD_UNIT_SELECTED, mSelected);
			mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
			mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD, mShowOnPurchasedApp);
			mJson.put(AD_UNIT_INSTALLED, mInstalled);
			mJson.put(AD_UNIT_DOWNLOADED, mDownloaded);
			JSONArray creativeSets = new JSONArray();
			for (CreativeSet cs : mCreativeSet) {
				JSONObject csJson = cs.toJson();
				if (csJson != null) {
					creativeSets.put(csJson);
				}
			}
			mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);
			return mJson;
		} catch (JSONException e) {
			Log.e(TAG, "faild to read AdUnit from json object, exception: "+e.getMessage());
			return null;
		}
	}

	/**
	 * A null bundle id always counts as not installed.
	 */
	public void updateInstalledStatus() {
		Set<String> packages = Utils.getInstalledPackages();
		if (mBundleId != null && packages.contains(mBundleId)) {
			mInstalled = true;
		} else {
			mInstalled = false;
		}
	}
}
