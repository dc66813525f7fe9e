/*
 * Keeps one location's promotion page state: a skin bundle URL, a per-type (min, max) count of ad
 * units to select, and a list of AdUnit objects, all read from a "promotionPage" JSON object and
 * cached as content.json under the app cache directory. fromJson or fromJsonFile load the state.
 * mergeData or startDownload fetch the skin and then run selectAndDownloadAdUnits, which picks
 * units by priority, downloads them, saves the JSON and reports loaded or failed to the delegate.
 * mLocation must be set by fromJsonFile, mergeData or startDownload before a path is built. A
 * connectivity receiver registered in the constructor replays reselection requests queued while
 * offline.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPage {
    private final static String TAG = PromotionPage.class.getSimpleName();
    private final static String PROMOTION_PAGE_SKIN_URL = "skinUrl";
    private final static String PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD = "minMaxAdUnitToDownload";
    private final static String PROMOTION_PAGE_AD_UNITS = "adUnits";

    private final static String PROMOTION_PAGE_MIN_MAX_TYPE = "type";
    private final static String PROMOTION_PAGE_MIN_MAX_MIN = "min";
    private final static String PROMOTION_PAGE_MIN_MAX_MAX = "max";


    private PublishingSDKAppInfo mAppInfo;
    private LocationInternalDelegate mDelegate;
    private List<AdUnit> mAdUnits;

    private PublishingSDKFileUtils mFileUtils;
    /**
     * Locations waiting for reselection until the network returns. It is a copy-on-write list
     * because the receiver's background thread iterates it and removes entries while
     * updateSelectedAdUnits may add more.
     */
    private List<String> mPendingUpdate;
    /**
     * Maps each ad unit type to a pair whose first is the minimum and whose second is the maximum
     * number of units to select for that type.
     */
    private Map<String, Pair<Integer, Integer>> mMinMaxAdUnitToDownload;
    private String mSkinUrl;
    /**
     * Names the subdirectory of mCacheDir that holds this page's skin, content.json and
     * index.html.
     */
    private String mLocation;
    /**
     * The whole configuration object as last parsed or merged. toJson writes the current state
     * back into its promotionPage child in place.
     */
    private JSONObject mJson;
    private String mCacheDir;
    /**
     * Set by mConnReceiver on each connectivity broadcast and read by updateSelectedAdUnits to
     * choose between selecting now and queueing.
     */
    private boolean mConnectivity;
    private Map<String, Object> mServerParams;

    /**
     * When connectivity comes back, every location queued by updateSelectedAdUnits while offline
     * is reselected and downloaded on a background thread, and then taken off the queue.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity is read again here rather than taken from the intent, so mConnectivity
            // follows the current network state.
            boolean connectivity = Utils.isNetworkAvailable(mAppInfo.getActivity());

            if (connectivity) {
                mConnectivity = true;
                if (!mPendingUpdate.isEmpty()) {
                    // Downloads are network I/O, so the replay runs off the broadcast thread.
                    // Iterating the copy-on-write list walks a snapshot, so removing entries
                    // inside the loop does not throw. Each queued entry, duplicates included,
                    // triggers its own selection run.
                    new Thread(new Runnable() {
                        public void run() {
                            for (String location : mPendingUpdate) {
                                selectAndDownloadAdUnits(location);
                                mPendingUpdate.remove(location);
                            }
                        }
                    }).start();
                }
            } else
                mConnectivity = false;
        }
    };

    public PromotionPage (PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate) {
        mAppInfo = appInfo;
        mDelegate = delegate;
        mAdUnits = new ArrayList<>();
        mFileUtils = new PublishingSDKFileUtils();
        mPendingUpdate = new CopyOnWriteArrayList<>();
        // Each location gets its own subdirectory below this path. For example, cache dir "/c" and
        // location "home" give "/c/ttpsdk/promoPage/home".
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mMinMaxAdUnitToDownload = new HashMap<>();
        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());
        // Once registered, the receiver can call selectAndDownloadAdUnits whenever the network
        // comes back.
        appInfo.getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns true when every configured type has reached its minimum. Types with no min/max entry
     * are not checked, and a configured type missing from the counts counts as 0. For example, a
     * config of {banner: (2, 3)} with counts {banner: 1} gives false.
     */
    private boolean checkDownloadResults(String location, HashMap<String, Integer> totalAdUnitDownloadPerType) {
        for (Map.Entry<String, Pair<Integer, Integer>> minMaxPair : mMinMaxAdUnitToDownload.entrySet()) {
            Integer totalDownloadForType = totalAdUnitDownloadPerType.get(minMaxPair.getKey());
            if (totalDownloadForType == null)
                totalDownloadForType = 0;
            if (totalDownloadForType < minMaxPair.getValue().first)
                return false;
        }
        return true;
    }

    /**
     * Requires mLocation to be set. The archive name is the URL's last path segment, so
     * ".../skins/blue.zip" is stored as "<location dir>/blue.zip". If that file already exists the
     * download is skipped; otherwise it is fetched into the location directory and unzipped there.
     * Failures are only logged.
     */
    private void downloadSkinUrl() {

        if (mSkinUrl == null)
            Log.e(TAG, "skin url is empty");
        else {
            String locationDir = mCacheDir + mLocation;
            String skinFilePath = locationDir + "/" + mSkinUrl.substring(mSkinUrl.lastIndexOf('/') + 1);

            if (mFileUtils.isFileExist(skinFilePath))
                Log.d(TAG, "skin already exist");
            else {
                if (!mFileUtils.isFileExist(locationDir))
                    mFileUtils.makeDir(locationDir);
                HttpConnector connector = new HttpConnector(null);
                if (!connector.startDownload(mSkinUrl, locationDir))
                    Log.e(TAG, "failed to download skin url");
                else {
                    ZipDecompress zip = new ZipDecompress(skinFilePath, locationDir);
                    if (!zip.unzip())
                        Log.e(TAG, "failed to unzip skin's bundle");
                }
            }
        }
    }

    /**
     * Re-checks the units chosen by the last selection, refreshing each one's installed status
     * first. A selected unit that should no longer show is removed from mAdUnits altogether, while
     * unselected units are left alone. Returns false if the remaining selected units fall below
     * any configured minimum, for example min 1 for a type whose only selected unit was just
     * removed.
     */
    public boolean ensureLocationReady() {
        HashMap<String, Integer> totalAdUnitsPerType = new HashMap<>();
        List<AdUnit> adUnitsToRemove = new ArrayList<>();
        for (AdUnit au: mAdUnits) {
            if (!au.getSelected())
                continue;
            au.updateInstalledStatus();
            if (!au.shouldShow())
                adUnitsToRemove.add(au);
            else {
                int totalAdUnitsForType = totalAdUnitsPerType.get(au.getType()) != null ? totalAdUnitsPerType.get(au.getType()) : 0;
                totalAdUnitsForType++;
                totalAdUnitsPerType.put(au.getType(), totalAdUnitsForType);
            }
        }

        mAdUnits.removeAll(adUnitsToRemove);

        for (String minMaxType: mMinMaxAdUnitToDownload.keySet()) {
            // A configured type with no selected unit counts 0, as in checkDownloadResults.
            if ((totalAdUnitsPerType.containsKey(minMaxType) ? totalAdUnitsPerType.get(minMaxType) : 0) <
                mMinMaxAdUnitToDownload.get(minMaxType).first)
                return false;
        }
        return true;
    }

    public boolean fromJson(JSONObject json) {

        // Both collections are cleared before parsing. A JSON error part way through leaves only
        // the entries read up to that point, and the method returns false.
        mAdUnits.clear();
        mMinMaxAdUnitToDownload.clear();

        try {
            // Parsed from the string form, so mJson is a separate object from the caller's json
            // and later toJson calls mutate it without touching the argument.
            mJson = new JSONObject(json.toString());
            JSONObject promoPageJsonObject = mJson.getJSONObject("promotionPage");
            if (promoPageJsonObject == null) {
                Log.e(TAG, "a promotion page was set without a valid json - missing the promotionPage json object. Will not load promotion page for this location");
                return false;
            }
            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(promoPageJsonObject, null, null);
            mSkinUrl = jsonHelper.getString(PROMOTION_PAGE_SKIN_URL);

            JSONArray minMaxArr = jsonHelper.getJSONArray(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD);

            for (int i = 0; i < minMaxArr.length(); i++) {
                JSONObject minMax = minMaxArr.getJSONObject(i);
                String type = minMax.getString(PROMOTION_PAGE_MIN_MAX_TYPE);
                int min = minMax.getInt(PROMOTION_PAGE_MIN_MAX_MIN);
                int max = minMax.getInt(PROMOTION_PAGE_MIN_MAX_MAX);

                // A repeated type keeps the last entry's min and max.
                mMinMaxAdUnitToDownload.put(type, new Pair<Integer, Integer>(min, max));
            }

            JSONArray adUnitsArr = jsonHelper.getJSONArray(PROMOTION_PAGE_AD_UNITS);

            for (int i = 0; i < adUnitsArr.length(); i++) {
                AdUnit au = new AdUnit(mAppInfo);
                // An ad unit whose own parsing fails is skipped instead of failing the whole page.
                if (au.fromJson(adUnitsArr.getJSONObject(i)))
                    mAdUnits.add(au);
            }

        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Sets mLocation and reads content.json from that location's cache directory. A true result
     * only means the file could be read and held valid JSON; the return value of fromJson is not
     * passed on.
     */
    public boolean fromJsonFile(String location) {
        mLocation = location;
        String jsonStr = mFileUtils.getStringFromFile(mCacheDir + mLocation + "/content.json");

        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                fromJson(json);
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse content.json file for location: " + mLocation);
            }
        }
        return false;
    }

    /**
     * Adds into the caller's set, so an id shared by several units or pages appears once.
     */
    public void getAdUnitIds(Set<String> adUnitIds) {
        for (AdUnit adUnit : mAdUnits)
            adUnitIds.add(adUnit.getAdUnitId());
    }

    /**
     * Returns the live list, so the caller's changes affect selection and saving. mergeData may
     * replace this list object with another page's list.
     */
    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public String getPromotionPagePath() {
        return "file://"+mCacheDir + mLocation + "/index.html";
    }


    /**
     * Adopts ppNew's configuration for the location while keeping local units that still match.
     * The skin is downloaded again unless both URLs are non-null and equal. Min/max entries from
     * ppNew overwrite entries of the same type, and types present only here remain. With no
     * current units, ppNew's list object itself is taken, so both pages then share one list.
     * Selection runs for the location at the end.
     */
    public void mergeData(PromotionPage ppNew, String location) {
        mJson = ppNew.getJson();
        mLocation = location;

        if (mSkinUrl == null || ppNew.mSkinUrl == null || mSkinUrl.compareTo(ppNew.mSkinUrl) != 0) {
            mSkinUrl = ppNew.mSkinUrl;
            downloadSkinUrl();
        }

        //copy the min max values (1 per type)
        if (mMinMaxAdUnitToDownload == null)
            mMinMaxAdUnitToDownload = new HashMap<>();
        for (String key : ppNew.mMinMaxAdUnitToDownload.keySet()) {
            Pair<Integer, Integer> pair = ppNew.mMinMaxAdUnitToDownload.get(key);
            Pair<Integer, Integer> newPair = new Pair<Integer, Integer>(pair.first, pair.second);

            mMinMaxAdUnitToDownload.put(key, newPair);
        }

        //copy the adUnits
        if (mAdUnits.isEmpty())
            mAdUnits = ppNew.mAdUnits;
        else {
            List<AdUnit> deleteList = new ArrayList<>();
            List<AdUnit> addList = new ArrayList<>(ppNew.mAdUnits);
            // An existing unit is kept only if the new list holds the same id with the same
            // version. The rest of the new list is then appended, so a kept unit is in the list
            // once, as the old object.
            for (AdUnit adUnit : mAdUnits) {
                boolean removeAdUnit = true;

                for (AdUnit newAdUnit : ppNew.mAdUnits) {
                    String adUnitId = adUnit.getAdUnitId();
                    String newAdUnitId = newAdUnit.getAdUnitId();
                    int version = adUnit.getVersion();
                    int newVersion = newAdUnit.getVersion();

                    // A null id on either side never matches, so an old unit with a null id is
                    // always dropped.
                    if (adUnitId != null && newAdUnitId != null && adUnitId.compareTo(newAdUnitId) == 0 &&
                        version == newVersion) {
                        removeAdUnit = false;
                        addList.remove(newAdUnit);
                        break;
                    }
                }
                if (removeAdUnit)
                    deleteList.add(adUnit);
            }
            mAdUnits.removeAll(deleteList);
            mAdUnits.addAll(addList);
        }

        selectAndDownloadAdUnits(mLocation);
    }

    /**
     * Counts one click on the first unit whose id equals adUnitID; later units with the same id
     * are not counted.
     */
    public void onClicked(String location, String adUnitID) {
        for (AdUnit adUnit : mAdUnits) {
            if (adUnitID.compareTo(adUnit.getAdUnitId()) == 0) {
                adUnit.incrementTotalClicks();
                break;
            }
        }
    }

    /**
     * toJson first refreshes mJson from the current skin URL, min/max entries and ad units.
     * Nothing is written while mJson is null, that is, before any fromJson or mergeData.
     */
    public void save() {
        toJson();
        if (mJson != null)
            mFileUtils.saveStringToFile(mCacheDir + mLocation + "/content.json", mJson.toString());
    }

    /**
     * Synchronized because it runs both on callers' threads and on the connectivity receiver's
     * thread, and it changes selection state and writes content.json.
     */
    public synchronized void selectAndDownloadAdUnits(String location) {
        // Maps priority to type to the units that should show, after each unit's installed status
        // and data are refreshed.
        Map<Integer, Map<String, List <AdUnit>>> priorityAdUnits = new HashMap<>();

        for (AdUnit adUnit : mAdUnits) {
            adUnit.updateInstalledStatus();
            adUnit.ensureAdUnitData();

            if (adUnit.shouldShow())  {
                String type = adUnit.getType();
                int priority = adUnit.getPriority();
                Map<String, List<AdUnit>> types = priorityAdUnits.get(priority);

                if (types == null) {
                    List<AdUnit> adUnits = new ArrayList<>();
                    adUnits.add(adUnit);
                    types = new HashMap<>();
                    types.put(type, adUnits);
                    priorityAdUnits.put(priority, types);
                }
                else {
                    List<AdUnit> adUnits = types.get(type);
                    if (adUnits == null) {
                        adUnits = new ArrayList<>();
                        adUnits.add(adUnit);
                        types.put(type, adUnits);
                    }
                    else {
                        adUnits.add(adUnit);
                    }
                }
            }
        }

        HashMap<String, Integer> totalAdUnitsPerType = new HashMap<>();
        boolean loaded = false;

        // Priorities are visited in ascending numeric order, so a lower number is tried first.
        List<Integer> priorities = new ArrayList<>(priorityAdUnits.keySet());
        Collections.sort(priorities);

        for (Integer priority :  priorities) {
            Map<String, List<AdUnit>> types = priorityAdUnits.get(priority);

            for (Map.Entry<String, List<AdUnit>> entry : types.entrySet()) {
                String type = entry.getKey();
                List<AdUnit> adUnits = entry.getValue();
                Pair<Integer, Integer> minMaxPair = mMinMaxAdUnitToDownload.get(type);
                // A type with no configured entry gets min 1 and max 2. checkDownloadResults
                // checks only configured types, so that default minimum never decides the outcome.
                if (minMaxPair == null)
                    minMaxPair = new Pair<>(1,2);
                Integer totalDownloadForType = totalAdUnitsPerType.get(type);
                if (totalDownloadForType == null)
                    totalDownloadForType = 0;

                // totalDownloadForType was read before the loop. The loop breaks after the first
                // success, so each priority adds at most 1 to the type's count.
                if (minMaxPair.second > totalDownloadForType) {
                    // Candidates are drawn at random and removed whether or not they succeed, so a
                    // failed unit is not retried in this run. A unit counts only if it is already
                    // downloaded or its download starts, and it still should show afterwards.
                    // Example with max 2 and a success at priorities 1, 2 and 3: the count goes 0
                    // to 1, then 1 to 2, and priority 3 is skipped because 2 > 2 is false.
                    while (!adUnits.isEmpty()) {
                        AdUnit au;
                        int idx = 0;
                        if (adUnits.size() > 1)
                            idx = new Random().nextInt(adUnits.size());

                        au = adUnits.get(idx);
                        adUnits.remove(idx);
                        if (au.isDownloaded() || au.startDownload(location)) {
                            if (au.shouldShow()) {
                                au.setSelected(true);
                                totalAdUnitsPerType.put(type, totalDownloadForType + 1);

                                // The delegate hears of success as soon as all minimums are met,
                                // before later priorities are processed, and those later groups
                                // can still add selections.
                                if (!loaded && checkDownloadResults(location, totalAdUnitsPerType)) {
                                    mDelegate.onLocationLoaded(location, this);
                                    loaded = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Saved whether or not the minimums were reached.
        save();

        if (checkDownloadResults(location, totalAdUnitsPerType)) {
            // once per selection: not again when the minimums were already reported met above
            if (!loaded)
                mDelegate.onLocationLoaded(location, this);
        }
        else {
            // Reported with the minimum-units error even when some units were selected and saved.
            Log.e(TAG, "failed to loadload PromotionPage for location: " + location + ", becaues the minmum adunits of all types wasn't reached");
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR, this);
        }

    }

    /**
     * Sets the location, fetches the skin, then selects units. With an empty unit list no delegate
     * callback is made.
     */
    public void startDownload(String location) {
        mLocation = location;
        downloadSkinUrl();

        if (!mAdUnits.isEmpty())
            selectAndDownloadAdUnits(location);
        else
            Log.e(TAG, "no adUnit was found");
    }

    /**
     * Writes the current skin URL, min/max entries and ad units into mJson's promotionPage object
     * in place and returns mJson itself. With no mJson a fresh empty object is returned and not
     * stored. A JSON error returns null, possibly after some fields were already written.
     */
    public JSONObject toJson() {
        if (mJson == null)
            return new JSONObject();
        else {
            try {
                JSONObject promotionPageJson = mJson.getJSONObject("promotionPage");

                promotionPageJson.put(PROMOTION_PAGE_SKIN_URL, mSkinUrl);

                JSONArray minMaxAdUnitToDownload = new JSONArray();
                for (Map.Entry<String, Pair<Integer, Integer>> entry : mMinMaxAdUnitToDownload.entrySet()) {
                    JSONObject minMax = new JSONObject();
                    minMax.put(PROMOTION_PAGE_MIN_MAX_TYPE, entry.getKey());
                    minMax.put(PROMOTION_PAGE_MIN_MAX_MIN, entry.getValue().first);
                    minMax.put(PROMOTION_PAGE_MIN_MAX_MAX, entry.getValue().second);
                    minMaxAdUnitToDownload.put(minMax);
                }
                promotionPageJson.put(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD, minMaxAdUnitToDownload);

                JSONArray adUnits = new JSONArray();
                for (AdUnit au : mAdUnits) {
                    // A unit whose toJson gives null is left out of the saved array.
                    JSONObject auJson = au.toJson();
                    if (auJson != null)
                        adUnits.put(auJson);
                }
                promotionPageJson.put(PROMOTION_PAGE_AD_UNITS, adUnits);

            } catch (JSONException e) {
                Log.e(TAG, "faild to build json object, exception: " + e.getMessage());
                return null;
            }
        }

        return mJson;
    }

    /**
     * Each id is counted on every unit that carries it, unlike onClicked, which stops at the first
     * match.
     */
    public void updateAdUnitsImpressions(List<String> adUnits) {
        for (String adUnitId : adUnits) {
            for (AdUnit adUnit : mAdUnits) {
                if (adUnitId.compareTo(adUnit.getAdUnitId()) == 0)
                    adUnit.incrementTotalImpressions();
            }
        }
    }

    /**
     * Clears every current selection and returns the ids that were selected. It then reselects for
     * the location at once or, while offline, queues it for mConnReceiver, leaving all units
     * unselected until the network returns.
     */
    public List<String> updateSelectedAdUnits(String location) {
        List<String> adUnits = new ArrayList<>();
        for (AdUnit adUnit : mAdUnits) {
            if (adUnit.getSelected()) {
                adUnit.setSelected(false);
                adUnits.add(adUnit.getAdUnitId());
            }
        }

        if (!mConnectivity) {
            mPendingUpdate.add(location);
        } else
            selectAndDownloadAdUnits(location);

        return adUnits;
    }
}
