/*
 * Represents one creative set: a list of resource URLs downloaded into a cache folder shared by
 * all sets of the same ad unit, plus an A/B weight and an existsOnDisk flag. Each resource is
 * stored under the part of its URL after the last '/', so "a/b/img.png" becomes img.png, and every
 * on-disk check uses that name. The flag is set by checkAndMark or startDownload, cleared by
 * delete, and written back into the JSON by toJson.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {
	private static final String TAG = CreativeSet.class.getSimpleName();
	private static final String CREATIVE_SET_RESOURCES = "resources";
	private static final String CREATIVE_SET_COMPRESSED_ZIP = "compressedZip";
	private static final String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
	private static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
	
	private boolean mExistsOnDisk;
	private int mAbTestingPercentage;
	private List<String> mResources;
	private JSONObject mJson;
	private PublishingSDKAppInfo mAppInfo;
	private HashMap<String, Object> mServerParams;
	private PublishingSDKFileUtils mFileUtils;
	
	public CreativeSet(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mResources = new ArrayList<String>();
		mFileUtils = new PublishingSDKFileUtils();
		mServerParams = new HashMap<String, Object>();
	}
	
	/**
	 * Returns true when the flag is already set. Otherwise it creates the folder, requires every
	 * resource file to exist, and only then sets the flag. An empty resource list gives false.
	 */
	public boolean checkAndMark(String adUnitId) {
		if (mExistsOnDisk)
			return true;
		if (mResources.isEmpty()) {
			return false;
		}
		if (mResources.size() > 0) {
			String path = mAppInfo.getCacheDir();
			path += "/ttpsdk/promoPage/adUnits/"+adUnitId;
			mFileUtils.makeDir(path);
			for (String res : mResources) {
				int lastIndex = res.lastIndexOf('/');
				String resName = res.substring(lastIndex+1);
				if (!mFileUtils.isFileExist(path + "/" + resName)) {
					return false;
				}
			}
		}
		
		mExistsOnDisk = true;
		return true;
	}
	
	/**
	 * Files are removed only when the folder exists, but the flag is cleared in every case.
	 */
	public void delete(String adUnitId) {
		for (String res : mResources) {
			String path = mAppInfo.getCacheDir();
			String resourcesPath = path + "/ttpsdk/promoPage/adUnits/"+adUnitId;
			if (mFileUtils.isFileExist(resourcesPath)) {
				mFileUtils.removeFile(resourcesPath + "/"+res.substring(res.lastIndexOf('/')+1));
			}
		}
		
		mExistsOnDisk = false;
	}
	
	/**
	 * The given object is kept without copying, so toJson writes into it. A missing or non-object
	 * resources entry throws and is logged, leaving an empty resource list. The method returns
	 * true whether or not parsing succeeded.
	 */
	public boolean fromJson(JSONObject json) {
		try {

			mExistsOnDisk = false;
			mResources.clear();
			mAbTestingPercentage = 100;	
			mJson = json;
			ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);
			mAbTestingPercentage = jsonHelper.getInt(CREATIVE_SET_AB_TESTING, 100);
			mExistsOnDisk = jsonHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);
			
			JSONObject jsonResources = mJson.getJSONObject(CREATIVE_SET_RESOURCES);

			// Only the values of the resources object are used; its keys are ignored. An empty
			// object gives no array, and so no resources.
			JSONArray jsonArray = jsonResources.toJSONArray(jsonResources.names());
			for (int i=0; jsonArray != null && i<jsonArray.length(); ++i) {
				String resource = jsonArray.getString(i);
				mResources.add(resource);
			}
		} catch (JSONException e) {
			Log.e(TAG, "faild to read CreativeSet from json object, exception: "+e.getMessage());
		}
		return true;
	}
	
	public int getAbTestingPercentage() {
		return mAbTestingPercentage;
	}
	
	/**
	 * Files already present are skipped, so a retry after a partial failure fetches only what is
	 * missing. The first failed download returns false and leaves the flag unset. An empty
	 * resource list also returns false, after the folder has been created.
	 */
	public boolean startDownload(String adUnitId) {
		if (mExistsOnDisk) {
			return true;
		}
		
		String path = mAppInfo.getCacheDir();
		
		String folder = path + "/ttpsdk/promoPage/adUnits/"+adUnitId;
		mFileUtils.makeDir(folder);
		HttpConnector connector = new HttpConnector(null);
		if (mResources.isEmpty()) {
			return false;
		}
		for (String res : mResources) {
			int lastIndex = res.lastIndexOf('/');
			String resName = res.substring(lastIndex+1);
			if (mFileUtils.isFileExist(folder + "/" + resName)) {
				continue;
			}
			if (!connector.startDownload(res, folder)) {
				Log.w(TAG, "failed to download resource - "+res);
				return false;				
			}
		}
		mExistsOnDisk = true;
		return true;
	}
	
	/**
	 * Only the existsOnDisk key is updated; the rest of mJson stays as it was read.
	 */
	public JSONObject toJson() {
		try {			
			mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
			return mJson;
		} catch (JSONException e) {
			Log.e(TAG, "failed to build json object, exception: "+e.getMessage());
			return null;
		}
	}	
}
