/*
 * Tracks which in-app products are purchased and mirrors that state into native game variables
 * through ActionUtilsWrapperJni. prepareProductKeys reads product IDs from plist files into static
 * bidirectional maps from store IDs to user-data keys, with default prices. start restores saved
 * flags, and updateParams derives each product's state and spreads unlocks to sub-products and
 * parent products. A purchase flows from purchase through purchaseComplete to the activity.
 * Results return through onItemPurchased or onItemPurchaseRefund into setItemsState, which writes
 * preferences, the mPurchasedProducts cache and native vars, then notifies and may hide banners.
 * All maps and most flags are static, so every instance shares them.
 */
package com.privotec.mobile.acs.services.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.ConsumableItem;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Several hook methods here (activityResult, activityResumes, destroy, purchaseImpl,
 * registerObservers, stop) have empty or constant bodies. Shared purchase state lives in static
 * fields, so it outlives any single instance.
 */
public class InAppPurchaseServiceBase {

	protected static final String TAG = "InAppBilling";
	/**
	 * Store ID of the product most recently sent to purchase or marked purchased. setItemsState
	 * falls back to it when the incoming ID is a status word rather than a store ID.
	 */
	protected static String mSku = "_full_version";
	/**
	 * Store ID (package name, underscore, lowercased plist product ID) to user-data key. getKey
	 * gives the reverse lookup from user-data key to store ID. prepareProductKeys fills it once.
	 */
	protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
	/**
	 * Same mapping for consumables. setItemsState never looks here, so consumables do not change
	 * the regular purchase flags.
	 */
	protected static BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
	/**
	 * Insertion order is kept, so updateParams visits products in the order prepareProductKeys
	 * registered them. Values are display price strings, empty until store prices replace them.
	 */
	protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
	protected static Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();
	protected static Map<String, String> mStoreCurrencyCodes = new HashMap<String, String>();
	/**
	 * Numeric prices keyed by store ID, covering both regular products and consumables; 3.99 is
	 * the default until real prices arrive.
	 */
	protected static Map<String, Float> mStorePriceValues = new HashMap<String, Float>();
	/**
	 * Parent user-data key to its sub-product keys. The value is null when the plist lists no
	 * sub-products.
	 */
	protected static Map<String, Vector<String>> mSubProducts = new HashMap<String, Vector<String>>();
	/**
	 * Reverse link from each sub-product key to its parent key. It lets setVarForParentProducts
	 * walk upward.
	 */
	protected static Map<String, String> mParentProducts = new HashMap<String, String>();
	/**
	 * In-memory purchase cache keyed by user-data key. A missing entry or false both mean not
	 * purchased. setVar keeps it in step with the native vars.
	 */
	protected static Map<String, Boolean> mPurchasedProducts = new HashMap<String, Boolean>();
    /**
     * Product suffixes (text after the first underscore of a store ID) whose purchase also unlocks
     * remove-ads.
     */
    protected static Vector<String> mRemoveAdsItems = new Vector<String>();

	public static BaseActivity mMainActivity = null;
	/**
	 * Read by purchase, purchaseComplete, the polling in purchaseAmazon and the price fallback.
	 * While false, purchaseComplete refuses every purchase.
	 */
	protected static boolean mIsBillingSupported = false;
	/**
	 * Makes start run its setup only once per process.
	 */
	private static boolean mStarted = false;
	protected static boolean mRestoreRequestSent = false;
	
	protected static String purchaseReceipt;
	public static String mTestInAppFlag = null;
    /**
     * User-data key of the ads-only product, in the form "inAppProduct_<id>". Built lazily by
     * initRemoveAdsOnlyProductName.
     */
    protected static String mInAppAdsOnlyProductId;

	/**
	 * The first plist product maps to this key and the second to IN_APP_PRODUCT_REMOVE_ADS. Every
	 * later product maps to IN_APP_PRODUCT_PREFIX + "_" + its ID.
	 */
	public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
	public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
	public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";

    public static String IN_APP_INFO_TYPE_PRICE = "price";
    public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";

    public static String APP_START_TIME = "AppStartTime";
    public static String SCENE_NAME = "sceneName";
    public static String DIALOG_NAME = "dialogName";
    public static String INSTALLED_APPS = "installedApps";
    public static String SCENE_START_TIME = "sceneStartTime";
    public static String GAME_DURATION_TIME = "gameDuration";
    public static String NUMBER_OF_SESSIONS = "numOfSessions";
    public static String NUM_OF_PURCHASES = "numOfPurchases";
    public static String TIME_DIFF_BETWEEN_PURCHASES = "timeDiffBetweenCurrentAndPreviousPurchase";

    /**
     * The string forms are stored in user preferences, and the float forms are written to native
     * vars; setVar treats only 1 as purchased.
     */
    public static String PURCHASED_ITEM_NO_STR = "0";
    public static String PURCHASED_ITEM_YES_STR = "1";
    public static float PURCHASED_ITEM_NO_FLOAT = 0;
    public static float PURCHASED_ITEM_YES_FLOAT = 1;

    /**
     * Set by restoreDatabase. In debug mode updateParams trusts the cache only after this is true.
     */
    public boolean mIsDatabaseRestored = false;

	@Inject protected	AnalyticsService analyticsService;
	@Inject private ConfigurationService configurationService;
	@Inject protected UserDataService userDataService;
    @Inject private ApplicationService applicationService;
    @Inject private RepositoryService repositoryService;
    @Inject protected IBannersServiceWrapper bannerService;
    @Inject private S3Service s3Service;
    @Inject private ProgressDialogService progressDialog;



	/**
	 * Applies only when config allProductsRemoveAds is "yes", and ties remove-ads to the other
	 * products. Unlocking any product unlocks remove-ads. Locking one relocks remove-ads only when
	 * no mapped key is still true in the cache. origRemoveAds is the remove-ads value captured
	 * before this update, so a null (never set) passes both "already matches" checks.
	 */
	private void HandleAllProductsRemoveAdsFlag(String userDataId, String valueStr, float valueFlt, Boolean origRemoveAds, ActionUtilsWrapperJni actionUtilsWrapperJni){
		String allProductsRemoveAds = configurationService.get("allProductsRemoveAds");
		if(allProductsRemoveAds != null && allProductsRemoveAds.equals("yes")){
			if(	//current item is NOT remove ads
				!userDataId.equals(IN_APP_PRODUCT_REMOVE_ADS) &&
				//NOT unlocking while remove ads is already unlocked
				!(valueStr.equals(PURCHASED_ITEM_YES_STR)	&& origRemoveAds == Boolean.TRUE)	&&
				//NOT locking while remove ads is already locked
				!(valueStr.equals(PURCHASED_ITEM_NO_STR)	&& origRemoveAds == Boolean.FALSE)	){
	        	//if this update is to unlock a product, unlock "removeAds" for all other products
	        	if(valueStr.equals(PURCHASED_ITEM_YES_STR)){
					// Preference, cache and native var are all updated; setVar sets the cache
					// again from valueFlt == 1.
					setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS,PURCHASED_ITEM_YES_STR);
		        	mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
					setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
	        	}
	        	//if not - check if other products are still blocked
	        	else{
	        		// Any mapped key still true in the cache stops the relock. The key just
	        		// updated was already set false by the caller.
	        		for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
	        		    it.next();

                        final String currUserDataKey = (String) it.getValue();
	        		    Boolean keyValue = mPurchasedProducts.get(currUserDataKey);
	        		    //if any other products are still unlocked - do nothing
	        	        if(keyValue != null && keyValue == true)
	        	        	return;
	        		}
	        		//if all other products are blocked, block 'removeAds' too
	            	setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS,PURCHASED_ITEM_NO_STR);
	            	mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, false);
					// Only non-"1" updates reach here; on the refund path valueFlt is 0, so setVar
					// also leaves the cache false.
					setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
	        	}
			}
		}
	}

	/**
	 * True only when every mapped product other than full version is true in the cache; an empty
	 * map gives true. Example: removeAds true and inAppProduct_a false gives false at
	 * inAppProduct_a.
	 */
	private boolean allProductsPurchased() {
		boolean result = false; 
		for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
			it.next();
			
			String currProduct = (String) it.getValue();
			
			//check regular products, not IN_APP_PRODUCT_FULL_VERSION
			if (currProduct.equals(IN_APP_PRODUCT_FULL_VERSION))
				continue;
			
			Boolean purchaseStatus = mPurchasedProducts.get(currProduct);
			if (purchaseStatus == null || purchaseStatus == false)
				return result;
		}
		
		result = true;
		
		return result;
	}

	/**
	 * Each plist sub ID becomes "inAppProduct_<id>" and gets a reverse link to userDataId. A null
	 * or empty list stores null, which setVarForSubProducts reads as no sub-products. A sub ID
	 * listed under two parents keeps the last parent.
	 */
	private void buildSubProducts(String userDataId, Vector<String> subProductsIds) {
		Vector<String> subProducts = null;
		
		if (subProductsIds != null && !subProductsIds.isEmpty()) {
			subProducts = new Vector<String>();
			
			for (Iterator<String> itVec = subProductsIds.iterator(); itVec.hasNext();) {
				String subUserDataId = itVec.next();
				String subProduct = IN_APP_PRODUCT_PREFIX + "_" + subUserDataId;
				
				subProducts.add(subProduct);
				mParentProducts.put(subProduct, userDataId);
			}
			
		}
		
		mSubProducts.put(userDataId, subProducts);
	}

    /**
     * Returns the text after the first underscore, e.g. "inAppProduct_gems" gives "gems". With no
     * underscore, indexOf gives -1, so the whole string comes back.
     */
    private static String getItemSuffix(String item) {
        int index = item.indexOf("_");
        return item.substring(index + 1, item.length());
    }

	/**
	 * True means every product is treated as purchased. It is true when shortCircuitPurchases is
	 * "yes" in any case, when store is missing or not one of the two recognised names, or when
	 * such a store has saleModel exactly "nonInApp". Any other combination gives false.
	 */
	private boolean isShortCircuitPurchases() {
		boolean result = true;
		
		String shortCircuitPurchases = configurationService.get("shortCircuitPurchases");
		if (shortCircuitPurchases != null && shortCircuitPurchases.compareToIgnoreCase("yes") == 0) 
			return result;
		
		String store = configurationService.get("store");
		if (store != null && (store.compareToIgnoreCase("amazon") == 0 || store.compareToIgnoreCase("google") == 0)) {
			String saleModel = configurationService.get("saleModel");
			if (saleModel != null && saleModel.compareTo("nonInApp") == 0)
				return result;
		}
		else 
			return result;
		
		result = false;
		return result;		
	}

    /**
     * True means the product counts as unlocked under the "inAppAdsOnly" sale model. That needs
     * the ads-only product to be mapped, to have a non-empty price, and productID not to be
     * remove-ads, full version or the ads-only product itself. Every other case returns false.
     */
    private boolean saleModelInAppAdsOnly(String productID) {

        if (mInAppAdsOnlyProductId == null || mInAppAdsOnlyProductId.isEmpty()) {
            initRemoveAdsOnlyProductName();
        }

        String saleModel = configurationService.get("saleModel");
        if (saleModel != null && saleModel.compareToIgnoreCase("nonInApp") != 0) {
            if (saleModel.compareToIgnoreCase("inAppAdsOnly") == 0) {

                Object adsOnlyProductKey = mStoreToUserDataBidiMap.getKey(mInAppAdsOnlyProductId);

                if (adsOnlyProductKey != null) {

                    // This price may be the "3.99$" fallback from getProductPriceAndCurrencyString
                    // when billing is unsupported.
                    String price = getProductPriceAndCurrencyString(mInAppAdsOnlyProductId);
                    if (price != null && !price.isEmpty()) {


                        if ( (productID.compareTo(IN_APP_PRODUCT_REMOVE_ADS) == 0) ||   //if this is 'remove ads'
                                (productID.compareTo(IN_APP_PRODUCT_FULL_VERSION) == 0) ||  //or this is full version
                                (productID.compareTo(mInAppAdsOnlyProductId) == 0) ) {  //or this is ads only
                            //these must still be bought
                            return false;
                        }
                        return true;

                    } else {
                        logMessage("saleModel is configured to: 'inAppAdsOnly' but the product '" + mInAppAdsOnlyProductId + "' is not configure at the store.");
                    }
                } else {
                    logMessage("the product id: " + mInAppAdsOnlyProductId + ", is not configured at the file MKStoreKitConfigs.plist");
                }
            }
        }
        return false;
    }
	
	/**
	 * Every native var write goes through here so the cache matches. A value of exactly 1 caches
	 * true, and any other value caches false.
	 */
	private void setVar(ActionUtilsWrapperJni actionUtilsWrapperJni, String key, float value) {
		actionUtilsWrapperJni.setVar(key, value);
		mPurchasedProducts.put(key, value == 1);
	}

	/**
	 * Walks upward. The parent is marked purchased only when none of its sub-products' native vars
	 * equals 0, and the step then repeats for the grandparent. Example: parent P with subs A=1 and
	 * B=0 returns at B; with both at 1, P becomes 1 and P's parent is checked.
	 */
	private void setVarForParentProducts (String userDataId, ActionUtilsWrapperJni actionUtilsWrapperJni) {
		String parentProduct = mParentProducts.get(userDataId);
		
		if (parentProduct == null)
			return;
		
		// A parent already at 1 stops the climb, so ancestors are not rewritten.
		if (actionUtilsWrapperJni.getVar(parentProduct) == PURCHASED_ITEM_YES_FLOAT)
			return;
		
		Vector<String> subProducts = mSubProducts.get(parentProduct);
		
		if (subProducts != null) {
			for (Iterator<String> itVec = subProducts.iterator(); itVec.hasNext();) {
				String subUserDataId = itVec.next();

				if (actionUtilsWrapperJni.getVar(subUserDataId)  == PURCHASED_ITEM_NO_FLOAT)
					return;
			}
		}
		
		setVar(actionUtilsWrapperJni, parentProduct, PURCHASED_ITEM_YES_FLOAT);
		
		setVarForParentProducts(parentProduct, actionUtilsWrapperJni);
	}
	
	/**
	 * Pushes the purchased state down to all descendants depth-first, setting each var and cache
	 * entry to purchased.
	 */
	private void setVarForSubProducts(String userDataId, ActionUtilsWrapperJni actionUtilsWrapperJni) {
		Vector<String> subProducts = mSubProducts.get(userDataId);
		
		if (subProducts == null)
			return;
		
		for (Iterator<String> itVec = subProducts.iterator(); itVec.hasNext();) {
			String subUserDataId = itVec.next();
		
			setVar(actionUtilsWrapperJni, subUserDataId, PURCHASED_ITEM_YES_FLOAT);
			
			setVarForSubProducts(subUserDataId, actionUtilsWrapperJni);
		}		
	}

    /**
     * Always reports the activity result as not handled here.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

	public void activityResumes() {
	}

	/**
	 * Clears the cache and writes "0" for every stored key containing "inAppProduct". That covers
	 * "inAppProductFullVersion", "inAppProductRemoveAds" and all prefixed keys. The empty product
	 * ID sent to the native side marks a reset rather than a specific product.
	 */
	public void clearData() {
		mPurchasedProducts.clear();
		Map<String, Object> userData = userDataService.getAll();
	    for (Map.Entry<String, Object> entry : userData.entrySet()) {
	    	String key = entry.getKey();
	    	if(key.contains("inAppProduct")) {
	    		setUserPreferences(key, PURCHASED_ITEM_NO_STR);
	    	}
	    }
		saveUserPreferences();
		new ActionUtilsWrapperJni().inAppPurchaseComplete("");
	}

	public void destroy() {
	}

    /**
     * Adds the stored game duration to the seconds since app start, divides by 60, and buckets the
     * result. Under 5 gives one-minute ranges, under 40 gives five-minute ranges, otherwise "40+
     * MIN". Example: stored 600 plus 150 gives 12 minutes, then "10-15 MIN". Non-numeric stored
     * values make Long.valueOf throw.
     */
    public String getGameDuration() {
        String result = "";

        String gameDurationString = userDataService.get(GAME_DURATION_TIME);
        if (gameDurationString == null)
        {
            result = "Not available";
            return result;
        }
        long gameDuration = Long.valueOf(gameDurationString).longValue();
        String startTimeStr = userDataService.get(APP_START_TIME);
        if (startTimeStr == null)
        {
            result = "Not available";
            return result;
        }

        long startTime = Long.valueOf(startTimeStr).longValue();
        long currentTime = System.currentTimeMillis() / 1000;
        long timeInSession = (currentTime - startTime);
        gameDuration += timeInSession;
        gameDuration /= 60;

        if (gameDuration < 5) {
            result = String.valueOf(gameDuration) + "-" + String.valueOf(gameDuration + 1) + " MIN";
        } else if (gameDuration < 40) {
            int range = ((int) gameDuration - ((int) gameDuration % 5));
            result = String.valueOf(range) + "-" + String.valueOf(range + 5) + " MIN";
        } else {
            result = "40+ MIN";
        }

        return result;
    }

    /**
     * Full weekday name in the default locale plus the 0-23 hour, e.g. "Monday_14".
     */
    public String getLocalTime() {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        calendar.setTimeZone(tz);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE_H");
        String dateString = sdf.format(calendar.getTime());

        return dateString;
    }

    /**
     * Looks up regular products first, then consumables. When neither matches, the HashMap is
     * queried with a null key and the result falls back to "USD".
     */
    public String getProductCurrencyCode(String productID) {
        
        String currencyCode = null;
        
        String storeId = (String) mStoreToUserDataBidiMap.getKey(productID);

		if (storeId == null) {
			storeId = (String) mConsumablesStoreToUserDataBidiMap.getKey(productID);
		}

		currencyCode = mStoreCurrencyCodes.get(storeId);
        
        if (currencyCode == null || currencyCode.isEmpty()) {
            currencyCode = "USD";
        }
        
        
        return currencyCode;
    }

    /**
     * Returns the store ID for a user-data key, or null when it is not a regular product.
     */
    public String getProductId(final String productName) {
        return (String)mStoreToUserDataBidiMap.getKey(productName);
    }

    /**
     * Uses the same two-map lookup as the currency code; an unknown product gets 3.99.
     */
    public float getProductPrice(String productID) {
    	
        String storeId = (String) mStoreToUserDataBidiMap.getKey(productID);

		if (storeId == null) {
			storeId = (String) mConsumablesStoreToUserDataBidiMap.getKey(productID);
		}
                
        Float priceValue = mStorePriceValues.get(storeId);
        if (priceValue == null) {
        	priceValue = new Float(3.99f);
        }
        
        return priceValue.floatValue();
    }

    /**
     * Regular products default to "" and consumables to "Buy" until store prices replace them.
     * start sets mInAppAdsOnlyProductId before anything else can see mStarted as true, so the
     * compareTo below has a value to compare with.
     */
    public String getProductPriceAndCurrencyString(String productID){
        String price = null;

        String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		if (storeId != null) {
			price = mStorePricesMap.get(storeId);
		} else {
			storeId = (String)mConsumablesStoreToUserDataBidiMap.getKey(productID);
			price = mConsumablesStorePricesMap.get(storeId);
		}

        //in case store prices did not arrive
        if (    mStarted
                &&      (price == null || price.isEmpty())
                &&      mIsBillingSupported == false
                &&      productID.compareTo(mInAppAdsOnlyProductId) == 0) {

            // Only the ads-only product gets this text, and only when no store price exists and
            // billing is unsupported.
            price = "3.99$";
        }

        return price;
    }

    /**
     * The second call returns "" because the receipt is reset after reading; before any receipt is
     * stored it returns null.
     */
    public String getPurchaseReceiptAndClear() {
    	String retval = purchaseReceipt;
    	purchaseReceipt = new String("");
    	
    	return retval;
    }

    /**
     * Seconds since scene start, bucketed by minute below 300 s. Example: 130 s gives div 2, then
     * "2-3 MIN"; 300 s or more gives "5+ MIN".
     */
    public String getSceneDuration() {
        long currentTime = System.currentTimeMillis() / 1000;

        String result = "";
        String sceneStartTimeString = userDataService.get(SCENE_START_TIME);
        if (sceneStartTimeString == null)
        {
            result = "Not available";
            return result;
        }
        long sceneStartTime = Long.valueOf(sceneStartTimeString).longValue();
        long totalTimeInScene = currentTime - sceneStartTime;

        if (totalTimeInScene < 300) {
            long div = (totalTimeInScene) / 60;
            result = String.valueOf(div) + "-" + String.valueOf(div + 1) + " MIN";
        } else {
            result = "5+ MIN";
        }

        return result;
    }

    /**
     * Under 30 s and under 60 s have fixed labels; beyond that it is whole minutes up to 10.
     * Example: 95 s gives 1, then "1-2MIN".
     */
    public String getSessionDuration() {

        String result = "";
        String startTimeStr = userDataService.get(APP_START_TIME);
        if (startTimeStr == null)
        {
            result = "Not available";
            return result;
        }
        long startTime = Long.valueOf(startTimeStr).longValue();
        long currentTime = System.currentTimeMillis() / 1000;

        int timeInSec = (int) currentTime - (int) startTime;
        if (timeInSec < 30) {
            result = "0-30 SEC";
        } else if (timeInSec < 60) {
            result = " 30-60 SEC";
        } else {
            timeInSec /= 60;
            if (timeInSec < 10) {
                result = String.valueOf(timeInSec) + "-" + String.valueOf(timeInSec + 1) + "MIN";
            } else {
                result = "10+ MIN";
            }
        }
        return result;
    }

    protected String getUserPreferences(String key) {
        return userDataService.get(key);
    }
    /**
     * Must run before start, since start uses mMainActivity and the product maps built here.
     */
    public void init(BaseActivity mainActivity) {
    	
        mMainActivity = mainActivity;

		prepareProductKeys();
    	
    }

    /**
     * initialize mInAppAdsOnlyProductId
     */
    public void initRemoveAdsOnlyProductName() {

        // A configured ID gives "inAppProduct_<id>"; a missing or empty one gives
        // "inAppProduct_adsonly".
        String inAppAdsOnlyProductId = configurationService.get("inAppAdsOnlyProductId");
        if (inAppAdsOnlyProductId != null && !inAppAdsOnlyProductId.isEmpty()) {

            mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + inAppAdsOnlyProductId;

        } else {
            mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + "adsonly";
        }

    }

    /**
     * Ads stay active unless purchases are short-circuited or remove-ads is true in the cache.
     */
    public boolean isAdsActive() {
		if (!isShortCircuitPurchases()) {
			Boolean purchasedAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
			if (purchasedAds == null || purchasedAds == false) return true;
		}
		return false;
	}

    /**
     * Consumables never count as purchased. Owning every regular product short-circuits to true.
     * Otherwise the activity's own isPurchasedImpl decides, and a null activity gives false.
     */
    public boolean isPurchased(final String productId) {

        boolean result = false;
   	
    	if (!productIsConsumable(productId)) {
    		if (allProductsPurchased())
            	result = true;
    		else if (mMainActivity != null) 
            	result = mMainActivity.isPurchasedImpl(productId);
    	}

        return result;
    }

    /**
     * Short-circuit mode reports every product purchased; otherwise only a cached true does.
     */
    public boolean isPurchasedImpl(final String productId) {
    	boolean result = true;
    	if (!isShortCircuitPurchases()) {
			Boolean purchasedVal = mPurchasedProducts.get(productId);
			if (purchasedVal == null || purchasedVal != true) result = false;
		}
        return result;
    }

	public boolean isStarted() {
		return mStarted;
	}

    /**
     * Builds parallel key and value lists for one analytics event. updateUserPurchasesCounter runs
     * before updateTimeBetweenPurchases, which relies on the incremented count. Both calls write
     * to user data as a side effect. Session counts above 30 become "30+", and missing scene or
     * dialog names appear as "null".
     */
    protected void logAnalyticsForPurchase(String productName, String msg) {

        String eventName = "inAppPurchase: " + (productName == null ? "" : productName);

        String numSessions = userDataService.get(NUMBER_OF_SESSIONS);
        if (numSessions == null)
        {
            numSessions = "Not available";
        }
        else if (Integer.parseInt(numSessions) > 30) {
            numSessions = "30+";
        }
        String sceneName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);

        String updateUserPurchasesCounter = updateUserPurchasesCounter();

        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        keys.add(AnalyticsService.FLURRY_PARAM_NUM_SESSION_ACTIVATION);
        values.add(numSessions);
        keys.add(AnalyticsService.FLURRY_PARAM_SESSION_DURATION);
        values.add(getSessionDuration());
        keys.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
        values.add(getGameDuration());
        keys.add(AnalyticsService.FLURRY_PARAM_LOCAL_TIME);
        values.add(getLocalTime());
        keys.add(AnalyticsService.FLURRY_EVENT_MULTIPLE_PURCHASE);
        values.add(updateUserPurchasesCounter);
        keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
        values.add(sceneName + "_" + dialogName);
        keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DURATION);
        values.add(getSceneDuration());
        String timeBetweenPurchasesStr = updateTimeBetweenPurchases();
        if (timeBetweenPurchasesStr.equals("Not available")) {
            timeBetweenPurchasesStr = "NA";
        }
        keys.add(AnalyticsService.FLURRY_PARAM_TIME_DIFF_PURCHASES);
        values.add(timeBetweenPurchasesStr);
        keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
        values.add(android.os.Build.MODEL);
        keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
        values.add(android.os.Build.VERSION.RELEASE);
        // The service is fetched again from the root injector and overwrites the injected field
        // before logging.
        analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
        analyticsService.logEventWithParamsDict(eventName, keys, values, false);

    }

    /**
     * Reads whatever saveConsumablePurchaseInformation last stored under the item suffix. Calling
     * it after that save therefore reports the current purchase's count and gap. Without a stored
     * record only the device, duration and scene values are sent.
     */
    protected void logAnalyticsForPurchaseConsumableItem(String itemID)
    {
    	String eventName = AnalyticsService.FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX + ": " + itemID;
    	logMessage("log analytic for consumable: " + itemID);

    	List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
        values.add(android.os.Build.MODEL);
        keys.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
        values.add(getGameDuration());
        keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
        values.add(android.os.Build.VERSION.RELEASE);

        String sceneName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);
        keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
        values.add(sceneName + "_" + dialogName);
        
        String itemIdString = getItemSuffix(itemID);
		String consumedProductString = userDataService.get(itemIdString);
		if (consumedProductString != null && !consumedProductString.isEmpty()) {
			ConsumableItem item = ConsumableItem.newConsumableItemFromString(consumedProductString);
			Integer quantity = item.quantity;
			keys.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_COUNT);
			values.add(quantity.toString());
			 String timeDiff = item.getTimeDifferenceBetweenPurchases();
		     keys.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES);
		     values.add(timeDiff);
		}

        analyticsService.logEventWithParamsDict(eventName, keys, values, false);
    }
     
    /**
     * Prints to standard output only when the activity has logging enabled; mMainActivity must be
     * set.
     */
    protected void logMessage(String message) {
    	if(mMainActivity.isLogEnable())
            System.out.println(message);
    }
	
	/**
	 * Delegates to the activity, which can route back to markInAppAsPurchasedImpl; nothing happens
	 * without an activity.
	 */
	public void markInAppAsPurchased(String productName) {

        if (mMainActivity != null)
        	mMainActivity.markInAppAsPurchasedImpl(productName);
    }

	/**
	 * Resolves the user-data key to a store ID, storing it in mSku, then runs the success path.
	 * For a consumable store ID, setItemsState finds no regular key and returns without changes.
	 */
	public void markInAppAsPurchasedImpl(String productName) {

		mSku = (String) mStoreToUserDataBidiMap.getKey(productName);

		if (mSku == null) {
			mSku = (String) mConsumablesStoreToUserDataBidiMap.getKey(productName);
		}

		onItemPurchased(mSku);

		return;
	}

    /**
     * Refund path: compareAdsVal false and activateAds true, so banners are not hidden by this
     * call.
     */
    protected void onItemPurchaseRefund(String storeItemId) {
        setItemsState(storeItemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, false, true, false);
    }

    /**
     * Purchase path: banners may be hidden once remove-ads reads true.
     */
    protected void onItemPurchased(String storeItemId) {
        setItemsState(storeItemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true, false, false);
    }

    /**
     * Runs only while the product map is empty, so repeated init calls do nothing after a
     * successful parse. The plist parser returns product IDs with their sub IDs plus a consumable
     * list, and the remove-ads plist is optional. Which product becomes full version and which
     * remove-ads depends on the iteration order of the returned map.
     */
    protected void prepareProductKeys() {

		if (mStoreToUserDataBidiMap.isEmpty()) {
			
			Map<String, Vector<String>> itemIdMap = null;
			Vector<String> consumableItems  = null;
			if(repositoryService!=null){
				String plistPath = repositoryService.resolveFilename("MKStoreKitConfigs.plist"); 
				if (plistPath != null) {
					Pair<Map<String, Vector<String>>, Vector<String>> inAppItems = XmlService.getInAppItemsIDsUsingParser(plistPath); 
					if (inAppItems != null) {
						itemIdMap = inAppItems.first;
						consumableItems = inAppItems.second;
						String removeAdsPlistPath  = repositoryService.resolveFilename("RemoveAds.plist");
						if(removeAdsPlistPath!=null){
							mRemoveAdsItems = XmlService.getRemoveAdsInAppItemsIDsUsingParser(removeAdsPlistPath); 
						}
					}
				}
			}
			// A failed parse leaves every map empty, so the next call tries again.
			if(itemIdMap==null){
					System.out.println("in app purchase: error parsing MKStoreKitConfigs.plist");
			}
			
			else {
				
				if (1 == itemIdMap.size()) {
					// A single-product plist gains a "removeads" entry with no sub-products, so
					// the remove-ads key always exists.
					itemIdMap.put("removeads", null);
				}
		        String bundleId = applicationService.getContext().getPackageName();
				
				int idx = 0;
				String userDataId;
				String productId;
				
				for (Iterator<?> itMap = itemIdMap.entrySet().iterator(); itMap.hasNext();) {
			        Map.Entry<String, Vector<String>> pairs = (Map.Entry<String, Vector<String>>) itMap.next();
			        productId = pairs.getKey();
			        // Example: package "com.example.game" and product "Level2" give store ID
			        // "com.example.game_level2". The user-data key keeps the original case,
			        // "inAppProduct_Level2".
			        String storeId = bundleId + "_" + productId.toLowerCase(Locale.getDefault());
			        
			        if (idx == 0) {
						userDataId = IN_APP_PRODUCT_FULL_VERSION;
					}
			        else if (idx == 1) {
						userDataId = IN_APP_PRODUCT_REMOVE_ADS;
					}
			        else {
			        	userDataId = IN_APP_PRODUCT_PREFIX + "_" + productId;
			        }
			        
			        idx++;
		
				    mStoreToUserDataBidiMap.put(storeId, userDataId); 
		
				    // Setting default price for the product till price is fetched from the server
					mStorePricesMap.put(storeId, ""); 
					mStorePriceValues.put(storeId, 3.99f);
					mStoreCurrencyCodes.put(storeId, "USD");
					buildSubProducts(userDataId, pairs.getValue());
				    
		        }
	
			    if (consumableItems != null) {
					for (String consumableItem: consumableItems) {
						// Only the last dot-separated segment is used. Example:
						// "com.example.game.gems" gives store ID "<package>_gems" and key
						// "inAppProduct_gems"; an ID without dots is used whole.
						String[] components = consumableItem.split("\\.");
	
																					   
						String storeId = bundleId + "_" + components[components.length - 1].toLowerCase(Locale.getDefault());
																				   
					   	// Setting default price for the product till price is fetched from the server
				    	mConsumablesStorePricesMap.put(storeId, "Buy"); 
						mConsumablesStoreToUserDataBidiMap.put(storeId, IN_APP_PRODUCT_PREFIX + "_" + components[components.length - 1]);	    	
				    	mStorePriceValues.put(storeId, 3.99f);
				    	mStoreCurrencyCodes.put(storeId, "USD");
					}
				}
		
				// Pushes the restored purchase state into native vars as soon as the maps exist.
				updateParams();
			}
		}

	}

	/**
	 * Matches against user-data keys, not store IDs.
	 */
	public boolean productIsConsumable(String productId) {
		return mConsumablesStoreToUserDataBidiMap.containsValue(productId);
	}
	
	/**
	 * Order matters. Debug mode grants the product at once, and no network sends a refund notice
	 * plus a message. Unsupported billing on the "amazon" store waits for billing; anything else
	 * goes straight to purchaseComplete.
	 */
	public void purchase(final String productId) {
		String store = configurationService.get("store");
        if(configurationService.isInAppPurchaseDebug()){
        	markInAppAsPurchased(productId);
		} else if (!s3Service.hasNetwork()) {
			new ActionUtilsWrapperJni().inAppPurchaseRefund();
			
    		mMainActivity.showMessageBox(no_internet_title, no_internet_message);
    		
			String tmp = (String) mStoreToUserDataBidiMap.getKey(productId);
			if (tmp == null) {
				tmp = (String) mConsumablesStoreToUserDataBidiMap.getKey(productId);
			}
		} 
		else if (mIsBillingSupported == false && store.compareToIgnoreCase("amazon") == 0) {
			purchaseAmazon(productId);
		}
		else {
			purchaseComplete(productId);
        }
	}
	

    /**
     * Runs a background thread with its own Looper that shows a progress dialog and checks billing
     * once a second. The first check runs at 1 s with count 0, and count++ >= 11 first holds on
     * the 12th check. It therefore gives up at about 12 s and lets purchaseComplete report the
     * failure. Quitting the Looper ends Looper.loop so the thread exits. purchaseComplete runs on
     * this background thread.
     */
    public void purchaseAmazon(final String productId) {
        //wait to ensure billing is really not supported
        Thread th = new Thread() {
            @Override
            public void run() {

            	Looper.prepare();
                final Handler handler = new Handler();

                progressDialog.showProgressDialog(true);

                handler.postDelayed(new Runnable() {
                    private int count = 0;
                    @Override
                    public void run() {


                        if (mIsBillingSupported || count++ >= 11) {
                        	progressDialog.hideProgressDialog();
                        	purchaseComplete(productId);
                        	//stop the Looper so the thread can finish
                        	handler.removeCallbacks(this);
                        	Looper.myLooper().quit();
                        } else {
                        	handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);

                Looper.loop();

            }
        };

        th.start();
    }
	
	/**
	 * Without billing it sends a refund notice and shows the not-supported dialog. Otherwise mSku
	 * is set before mMainActivity.purchase(), so later status-word results in setItemsState
	 * resolve to this product.
	 */
	public void purchaseComplete(final String productId) {
	
		if (mIsBillingSupported == false) {
			//refund all
			new ActionUtilsWrapperJni().inAppPurchaseRefund();

    		mMainActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);  
    		
			String tmp = (String) mStoreToUserDataBidiMap.getKey(productId);
			if (tmp == null) {
				tmp = (String) mConsumablesStoreToUserDataBidiMap.getKey(productId);
			}
		} else {
			mSku = (String) mStoreToUserDataBidiMap.getKey(productId);

			if (mSku == null) {
				mSku = (String) mConsumablesStoreToUserDataBidiMap.getKey(productId);
			}

			mMainActivity.purchase();
		}
	}
	
	public void purchaseImpl () {
		
	}

	protected void registerObservers() {
    }

    /**
     * Loads flags only when the full-version preference is absent. Missing keys are written as "0"
     * and cached false, and existing ones are cached from their "1"/"0" value. The full-version
     * key is itself mapped, so after this pass it exists and later starts skip the loop.
     * Short-circuit mode overrides the cache to true but not the preferences.
     */
    protected void restoreDatabase() {
		String purchasedAppVal = getUserPreferences(IN_APP_PRODUCT_FULL_VERSION);
		if (purchasedAppVal == null) {
			for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
				it.next();
				
				final String currUserDataKey = (String) it.getValue();
				String purchasedItemVal = getUserPreferences(currUserDataKey);
				if (purchasedItemVal == null) {
					setUserPreferences(currUserDataKey, PURCHASED_ITEM_NO_STR);
					mPurchasedProducts.put(currUserDataKey, false);
				}
				else {
					mPurchasedProducts.put(currUserDataKey, purchasedItemVal.compareTo(PURCHASED_ITEM_YES_STR) == 0);
				}

                if (isShortCircuitPurchases()) {
                    mPurchasedProducts.put(currUserDataKey, true);
                }

			}

			saveUserPreferences();
		}
        mIsDatabaseRestored = true;
	}

    /**
     * Keeps two records under the item suffix: a game-data score counting purchases, and a
     * ConsumableItem string in user data. The first record sets quantity 1 with both dates now.
     * Later ones set quantity to the score and move the current date into the previous one.
     * Example: a third purchase makes the score 3 and the quantity 3.
     */
    protected void saveConsumablePurchaseInformation(String itemID) {
		long currentTime = System.currentTimeMillis() / 1000;

		logMessage("save consumable purchase information: " + itemID);

		String itemIdString = getItemSuffix(itemID);
		
		GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();
		
		if (!gameDataWrapper.scoreExists(itemIdString)) {
			gameDataWrapper.setScore(itemIdString, 0);
		}
		
		int numOfPurchases = gameDataWrapper.getScore(itemIdString) + 1;
		gameDataWrapper.setScore(itemIdString, numOfPurchases);

		String consumedProductString = userDataService.get(itemIdString);
		String consumedProduct = null;
		if (TextUtils.isEmpty(consumedProductString)) {
			ConsumableItem item = new ConsumableItem(itemID, itemID, currentTime, 1, currentTime);
			consumedProduct = item.consumableItemToString(item);
		} else {
			ConsumableItem item = ConsumableItem.newConsumableItemFromString(consumedProductString);
			item.quantity = numOfPurchases;
			item.prevPurchaseDate = item.currentPurchaseDate;
			item.currentPurchaseDate = currentTime;
			consumedProduct = item.consumableItemToString(item);
		}

		userDataService.put(itemIdString, consumedProduct);
            	
        userDataService.save();
	}
	
	protected void saveUserPreferences() {
		userDataService.save();

	}

    /**
     * Central state update for one store item. It writes preferences, cache and native vars, saves
     * once, then notifies the native side unless isRetrieval is set. Finally it may hide banners.
     * An ID that is not a regular store ID returns before anything is written.
     */
    protected void setItemsState(String storeItemId, String valueStr, float valueFlt, boolean compareAdsVal, boolean activateAds, boolean isRetrieval) {

        // Status-word IDs carry no product, so the last requested store ID stands in.
        if (    storeItemId.contains("purchased")
                || storeItemId.contains("refunded")
                || storeItemId.contains("canceled")){
            storeItemId = mSku;
        }

        String userDataId = (String) mStoreToUserDataBidiMap.get(storeItemId);
        if (userDataId == null) {
        	return;
        }
        
		// Under short circuit, banners may be hidden regardless of what the caller asked.
		boolean shortCircuitPurchases = isShortCircuitPurchases();
		if (shortCircuitPurchases) {
			compareAdsVal = true;
			activateAds = false;
		}

        // Captured before any change so HandleAllProductsRemoveAdsFlag can tell whether remove-ads
        // already held the new value.
        Boolean origRemoveAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);

		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
		int index = storeItemId.indexOf('_');
		String itemPostfix = storeItemId.substring(index + 1);

		// Buying an item listed in the remove-ads plist unlocks remove-ads. It also turns on
		// allProductsRemoveAds, so HandleAllProductsRemoveAdsFlag then ties remove-ads to every
		// other product.
		if(mRemoveAdsItems != null && mRemoveAdsItems.contains(itemPostfix)&&
					valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0) {
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
				mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
				setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_FLOAT);
				configurationService.set("allProductsRemoveAds" ,"yes");
        }

        // Ordinary products are updated one by one, and nothing changes while full version is true
        // in the cache. Full version, or a purchase of the ads-only product, takes the else branch
        // and sets every mapped key to the new value.
        if (!userDataId.contains(IN_APP_PRODUCT_FULL_VERSION) && !(userDataId.compareTo(mInAppAdsOnlyProductId) == 0 && valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0)) {

    		Boolean fullVersionState = mPurchasedProducts.get(IN_APP_PRODUCT_FULL_VERSION);
    		if (fullVersionState == null || fullVersionState == false) {

        		setUserPreferences(userDataId, valueStr);
				mPurchasedProducts.put(userDataId, shortCircuitPurchases ? true : (valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0));
	            setVar(actionUtilsWrapperJni, userDataId, valueFlt);

				HandleAllProductsRemoveAdsFlag(userDataId, valueStr, valueFlt, origRemoveAds, actionUtilsWrapperJni);
				
				// The full-version var is recomputed each time, so owning every other product
				// unlocks it and losing any relocks it.
				if (allProductsPurchased()) {

					setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_YES_FLOAT);
				}
				else {
	
					setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_NO_FLOAT);
				}
    		}
        }
        else {
            for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
                it.next();
                
                final String currUserDataKey = (String) it.getValue();
                setUserPreferences(currUserDataKey, valueStr);

                mPurchasedProducts.put(currUserDataKey, shortCircuitPurchases ? true : (valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0));
                setVar(actionUtilsWrapperJni, currUserDataKey, valueFlt);
            }
        }

        saveUserPreferences();
        
        // updateParams passes isRetrieval true so restored state does not send purchase
        // notifications.
        if (!isRetrieval) {

    		if (valueStr.contains(PURCHASED_ITEM_YES_STR)) {

				String userID = (String) mStoreToUserDataBidiMap.get(storeItemId);

    			// A full-version purchase notifies each mapped product, then sends the general
    			// success notice; other purchases report their own key.
    			if (userID == IN_APP_PRODUCT_FULL_VERSION) {
    				
        			for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
        				it.next();
        				
        				final String currProduct = (String) it.getValue();

                        actionUtilsWrapperJni.notifyInAppPurchaseSuccessSpecific(currProduct);
        			}

        			
        			actionUtilsWrapperJni.notifyInAppPurchaseSuccessGeneral();
        		}
    			else {
    				actionUtilsWrapperJni.inAppPurchaseComplete(userID);
    			}
        	}
        	else {

        		actionUtilsWrapperJni.inAppPurchaseRefund();
        	}
        	
        }
        
        Boolean removeAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
        // With activateAds false, banners are hidden when remove-ads is unset or equals
        // compareAdsVal.
        if ((removeAds == null) || ((removeAds.booleanValue() == compareAdsVal) && ((origRemoveAds != null) || (removeAds != origRemoveAds))))
        {
            if (!activateAds){
            	bannerService.hide();

            }

        }
    }

    /**
     * Only stages the value; saveUserPreferences persists it.
     */
    protected void setUserPreferences(String key, String value) {
    	userDataService.put(key, value);
    }

    /**
     * Setup runs once: restore flags, build the ads-only key, then watch connectivity. buyAll
     * marks every mapped product true in the cache only, saves, and reruns updateParams.
     */
    public void start(boolean buyAll) {

		if (!mStarted) {
			mStarted = true;
	        restoreDatabase();

	        initRemoveAdsOnlyProductName();

            mMainActivity.registerReceiver(mConnReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

	        if (buyAll) {
	        	for (MapIterator it = mStoreToUserDataBidiMap.mapIterator(); it.hasNext();) {
					it.next();
					
					final String currUserDataKey = (String) it.getValue();
					mPurchasedProducts.put(currUserDataKey, true);
				}
	        
				saveUserPreferences();
				
				updateParams();
	        } 
		}
     }

	public void stop() {
	}

    /**
     * Runs two passes over the products in registration order. The first sets each var from its
     * preference and treats a purchased product as a retrieval through setItemsState. The second
     * propagates purchased products to sub-products and parents. Because setItemsState writes
     * preferences, a full-version hit early on sets later keys to "1" before the loop reads them.
     */
    public void updateParams(){

    	ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
    	
    	boolean shortCircuitPurchases = isShortCircuitPurchases();

    	// if the ads-only product was purchased, treat all products as purchased
    	if (!shortCircuitPurchases) {
            // A purchased ads-only product unlocks everything, but only for this call's local
            // flag.
            String removeAdsOnly = getUserPreferences(mInAppAdsOnlyProductId);
	        if (removeAdsOnly != null	&& removeAdsOnly.compareTo(PURCHASED_ITEM_YES_STR) == 0) {
	        	shortCircuitPurchases = true;
	        }
    	}
        
		GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();
		
		int tScore = 0;

        Iterator<Map.Entry<String, String>> entryIterator = mStorePricesMap.entrySet().iterator();
		while (entryIterator.hasNext()) {
			
			Map.Entry<String, String> entry = entryIterator.next();
			
			String currUserDataKey = (String) mStoreToUserDataBidiMap.get(entry.getKey());
        	String keyValue = getUserPreferences(currUserDataKey);

        	//in in-app purchase debug mode, use the in-memory purchase state once the database is restored
    	    if(configurationService.isInAppPurchaseDebug()){
    	        if(mIsDatabaseRestored){
        	       	String tmp = (String) mStoreToUserDataBidiMap.get(entry.getKey());
                    if(mPurchasedProducts.get(tmp) != null) {
                        Boolean isPurchase = (Boolean) mPurchasedProducts.get(tmp);
                        // In debug mode the cached state replaces the stored preference.
                        if(isPurchase){
                            keyValue = PURCHASED_ITEM_YES_STR;
                        } else {
                            keyValue = PURCHASED_ITEM_NO_STR;
                        }
                    }
    			}
    		}

        	if (!currUserDataKey.equalsIgnoreCase(IN_APP_PRODUCT_FULL_VERSION) &&
        			!currUserDataKey.equalsIgnoreCase(IN_APP_PRODUCT_REMOVE_ADS)){
        		// A game-data score of exactly 1 under the user-data key also counts as purchased.
        		// This applies to every product except full version and remove-ads.
        		if(gameDataWrapper.scoreExists(currUserDataKey)) {
            		tScore = (int)gameDataWrapper.getScore(currUserDataKey);
            		if(tScore == 1) {
            			keyValue = PURCHASED_ITEM_YES_STR;     	
            		}
            	}
        	}
			        	        	        
			boolean saleModelInAppAdsOnly = saleModelInAppAdsOnly(currUserDataKey);
			// Stays locked only when the ads-only sale model does not apply, nothing is
			// short-circuited, and the stored value is missing or contains "0".
			if (saleModelInAppAdsOnly == false &&
				!shortCircuitPurchases	&&
				(keyValue == null || keyValue.contains(PURCHASED_ITEM_NO_STR))){
	        	 //if no data-unlock data exists for this item, deactivate
				setVar(actionUtilsWrapperJni, currUserDataKey, PURCHASED_ITEM_NO_FLOAT);
	        }
	        else{
	        	 //if an unlock data exists, always activate
				 setVar(actionUtilsWrapperJni, currUserDataKey, PURCHASED_ITEM_YES_FLOAT);
				 
	        	 //update the item state as a retrieval, without purchase notifications
				 setItemsState(entry.getKey(), PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true, false, true);
	        }
		}

        // This pass reads preferences only, so score and debug-mode overrides do not drive
        // propagation here.
        entryIterator = mStorePricesMap.entrySet().iterator();
		while (entryIterator.hasNext()) {
			
			Map.Entry<String, String> entry = entryIterator.next();
			String currUserDataKey = (String) mStoreToUserDataBidiMap.get(entry.getKey());
        	String keyValue = getUserPreferences(currUserDataKey);
        	
        	if (shortCircuitPurchases || (keyValue != null && keyValue.contains(PURCHASED_ITEM_YES_STR))) {
        	
        		setVarForSubProducts(currUserDataKey, actionUtilsWrapperJni);
        		
    			setVarForParentProducts(currUserDataKey, actionUtilsWrapperJni);

        	}        	
        }
	}

    /**
     * TIME_DIFF_BETWEEN_PURCHASES holds the previous purchase time in seconds, not a difference.
     * The first purchase stores it and reports "Not available". Later ones report the gap in
     * five-minute buckets under 40 and store the new time. Example: a gap of 1380 s is 23 minutes,
     * giving "20-25 MIN".
     */
    public String updateTimeBetweenPurchases() {
        String result = "";
        String numOfPurchasesString = userDataService.get(NUM_OF_PURCHASES);
        if (numOfPurchasesString == null)
        {
            result = "Not available";
            return result;
        }
        int numOfPurchases = Integer.valueOf(numOfPurchasesString);

        long currentTime = System.currentTimeMillis() / 1000;

        if (numOfPurchases == 0) {
            //shouldn't happen: the counter is expected to be updated before this call
            Log.d("InAppPurchasesServiceBase", "InAppPurchasesServiceBase::updateTimeBetweenPurchases call to updateUserPurchasesCounter before updateTimeBetweenPurchases !");
            result = "Not available";
        } else if (numOfPurchases == 1) {
            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));
            result = "Not available";
        } else {
            String previousPurchaseTimeStr = userDataService.get(TIME_DIFF_BETWEEN_PURCHASES);
            if (previousPurchaseTimeStr == null)
            {
                result = "Not available";
                return result;
            }
            long previousPurchaseTime = Long.valueOf(previousPurchaseTimeStr).longValue();
            int timeDiffBetweenPurchases = ((int) currentTime - (int) previousPurchaseTime) / 60;
            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));

            if (timeDiffBetweenPurchases < 40) {
                int range = (timeDiffBetweenPurchases - (timeDiffBetweenPurchases % 5));
                result = range + "-" + String.valueOf(range + 5) + " MIN";
            } else {
                result = "40+ MIN";

            }
        }
        return result;
    }

    /**
     * Increments only an existing count; a missing count returns "Not available" and stores
     * nothing. Example: "4" becomes "5", which is both stored and returned.
     */
    public String updateUserPurchasesCounter() {

        String result;

        String numOfPurchasesString = userDataService.get(NUM_OF_PURCHASES);

        if (numOfPurchasesString == null)
        {
            result = "Not available";
        }
        else {
            int numOfPurchases = Integer.valueOf(numOfPurchasesString);

            result = String.valueOf(numOfPurchases + 1);

            userDataService.put(NUM_OF_PURCHASES, result);

        }

        return result;
    }


    /**
     * Shown by purchase when there is no network.
     */
    String no_internet_title = "Internet Connection Not Found";
    String no_internet_message = "Please connect to the internet to complete your purchase";

    /**
     * Shown by purchaseComplete when billing is unsupported.
     */
    String billing_not_supported_title = "Can't make purchases";
    String billing_not_supported_message = "The billing service is not available at this time. " +
		"You can continue to use this app but you won't be able to make purchases.";

    String restoring_transactions = "Restoring Transactions";
    
    String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";

    /**
     * Registered in start. On the first connectivity broadcast whose noConnectivity extra is not
     * true, it calls registerObservers once and unregisters itself.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Boolean conn = intent.getBooleanExtra("noConnectivity", false);
        	
            if (!conn) {
            	registerObservers();
                mMainActivity.unregisterReceiver(this);
            }
        }
    };

}
