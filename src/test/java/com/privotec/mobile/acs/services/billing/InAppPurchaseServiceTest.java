/*
 * Drives the in-app purchase service through MainActivity with a scripted PurchasingManager:
 * items, prices and purchase answers are set on it before the app starts. Results are read from
 * the game variables, received messages and scores that ActionUtilsWrapperJni and
 * GameDataManagerWrapperJni record. The service keeps its tables in static fields of
 * InAppPurchaseServiceBase, so reset clears them, the started flag, the store and the recorders
 * before and after every test. startApp builds the activity, fetches the service and calls settle,
 * which drains AsyncTask's serial executor and the main looper so that store answers are handled
 * before any assert.
 */
package com.privotec.mobile.acs.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.ConsumableItem;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

/** The purchase service as MainActivity runs it, over the Amazon store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseServiceTest {
	/**
	 * Store ids that the plist maps to inAppProduct_level2 and inAppProduct_coins, as the asserts
	 * on getProductId and productIsConsumable show.
	 */
	private static final String LEVEL2 = "com.privotec.mpandroid_level2";
	private static final String COINS = "com.privotec.mpandroid_coins";

	private ActivityController<MainActivity> mApp;
	private InAppPurchaseServiceBase mInApp;

	@Before
	public void setUp() throws Exception {
		BackEnd.start();
		reset();
	}

	@After
	public void tearDown() throws Exception {
		// mApp stays null when a test fails before any activity is built.
		if (mApp != null) {
			Harness.finish(mApp);
		}
		reset();
	}

	/** The service keeps its tables and states in static fields, which outlive a test's app. */
	private static void reset() throws Exception {
		for (Map<?, ?> map : Arrays.<Map<?, ?>>asList(mStoreToUserDataBidiMap, mConsumablesStoreToUserDataBidiMap, mStorePricesMap,
				mConsumablesStorePricesMap, mStoreCurrencyCodes, mStorePriceValues, mSubProducts, mParentProducts, mPurchasedProducts)) {
			map.clear();
		}
		mIsBillingSupported = false;
		mInAppAdsOnlyProductId = null;
		// mStarted is private, so reflection sets it back to false for the next test's app.
		Field started = InAppPurchaseServiceBase.class.getDeclaredField("mStarted");
		started.setAccessible(true);
		started.set(null, false);
		// The store and the recorders are static as well, and are cleared along with the service.
		PurchasingManager.reset();
		ActionUtilsWrapperJni.VARS.clear();
		ActionUtilsWrapperJni.RECEIVED.clear();
		GameDataManagerWrapperJni.SCORES.clear();
	}

	private void startApp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mInApp = DI.getRootInjector().getInstance(InAppPurchaseServiceBase.class);
		settle();
	}

	/** Lets the store's answers and the service's tasks run until nothing is left to do. */
	private static void settle() {
		// Each pass queues a latch countdown on the serial executor, which runs tasks in order,
		// and waits for it, so every task queued earlier has finished; 15 passes give tasks queued
		// by those tasks, and the store answers they post, a chance to run too.
		for (int i = 0; i < 15; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			Harness.runUntil(() -> done.getCount() == 0, 5000);
		}
	}

	private static float game(String var) {
		// Reads a variable as the game sees it; in these tests a product is 0 while locked and 1
		// once unlocked.
		return new ActionUtilsWrapperJni().getVar(var);
	}

	@Test
	public void productTablesFromThePlistsAndPricesFromTheStore() {
		PurchasingManager.putItem(LEVEL2, Item.ItemType.ENTITLED, "$1.99", "Level 2");
		PurchasingManager.putItem(COINS, Item.ItemType.CONSUMABLE, "$0.99", "Coins");
		startApp();
		// With the store set to amazon in the config, the base binding and the Amazon binding must
		// be the same object.
		assertSame(mInApp, DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class));
		assertTrue(mIsBillingSupported);
		// MKStoreKitConfigs.plist in file order: the first is the full version, the second removes ads.
		assertEquals("com.privotec.mpandroid_fullversion", mInApp.getProductId("inAppProductFullVersion"));
		assertEquals("com.privotec.mpandroid_removeads", mInApp.getProductId("inAppProductRemoveAds"));
		assertEquals(LEVEL2, mInApp.getProductId("inAppProduct_level2"));
		assertTrue(mInApp.productIsConsumable("inAppProduct_coins"));
		assertEquals(Arrays.asList("fullversion"), mRemoveAdsItems);
		// Prices are the store's strings for the items it was given; adsonly was never put, so its
		// price is empty, and level2's currency code is expected to be USD.
		assertEquals("$1.99", mInApp.getProductPriceAndCurrencyString("inAppProduct_level2"));
		assertEquals("$0.99", mInApp.getProductPriceAndCurrencyString("inAppProduct_coins"));
		assertEquals("", mInApp.getProductPriceAndCurrencyString("inAppProduct_adsonly"));
		assertEquals("USD", mInApp.getProductCurrencyCode("inAppProduct_level2"));
		// Nothing bought: the game is told every product is locked, and ads stay.
		for (String product : Arrays.asList("inAppProductFullVersion", "inAppProductRemoveAds", "inAppProduct_adsonly", "inAppProduct_level2")) {
			assertEquals(product, Float.valueOf(0f), ActionUtilsWrapperJni.VARS.get(product));
		}
		assertTrue(mInApp.isAdsActive());
	}

	@Test
	public void productLockedUntilBoughtAndClearedPurchasesStayCleared() {
		PurchasingManager.putItem(LEVEL2, Item.ItemType.ENTITLED, "$1.99", "Level 2");
		startApp();
		// answerPaid has not been called since reset, so this purchase ends in inAppPurchaseRefund
		// and the product stays locked.
		mInApp.purchase("inAppProduct_level2");
		settle();
		assertEquals(Arrays.asList("inAppPurchaseRefund"), ActionUtilsWrapperJni.RECEIVED);
		assertEquals(0f, game("inAppProduct_level2"), 0);
		assertFalse(mInApp.isPurchased("inAppProduct_level2"));

		// After answerPaid(true) the purchase completes and unlocks level2, while ads stay active
		// because level2 does not remove them.
		PurchasingManager.answerPaid(true);
		mInApp.purchase("inAppProduct_level2");
		settle();
		assertTrue(ActionUtilsWrapperJni.RECEIVED.contains("inAppPurchaseComplete inAppProduct_level2"));
		assertEquals(1f, game("inAppProduct_level2"), 0);
		assertTrue(mInApp.isPurchased("inAppProduct_level2"));
		assertTrue(mInApp.isAdsActive());

		// clearData, then a pause and resume that asks the store again, must leave level2 locked.
		mInApp.clearData();
		mApp.pause().resume();
		settle();
		assertEquals(0f, game("inAppProduct_level2"), 0);
		assertFalse(mInApp.isPurchased("inAppProduct_level2"));
	}

	@Test
	public void purchaseRestoredFromTheStoreAndLockedAgainWhenRevoked() {
		// grant marks level2 as owned in the store, so start-up restores it without a purchase.
		PurchasingManager.grant(LEVEL2);
		startApp();
		assertEquals(1f, game("inAppProduct_level2"), 0);
		assertTrue(mInApp.isPurchased("inAppProduct_level2"));

		// After revoke, the next resume asks the store again, locks level2 and sends
		// inAppPurchaseRefund.
		PurchasingManager.revoke(LEVEL2);
		mApp.pause().resume();
		settle();
		assertEquals(0f, game("inAppProduct_level2"), 0);
		assertFalse(mInApp.isPurchased("inAppProduct_level2"));
		assertTrue(ActionUtilsWrapperJni.RECEIVED.contains("inAppPurchaseRefund"));
	}

	@Test
	public void consumableCountedEachTimeItIsBought() {
		PurchasingManager.putItem(COINS, Item.ItemType.CONSUMABLE, "$0.99", "Coins");
		PurchasingManager.answerPaid(true);
		startApp();
		mInApp.purchase("inAppProduct_coins");
		settle();
		mInApp.purchase("inAppProduct_coins");
		settle();
		// Each paid purchase of a consumable adds one: the coins score is 2, the game got
		// newPurchase coins twice, and the saved ConsumableItem holds quantity 2, while
		// isPurchased stays false.
		assertEquals(Integer.valueOf(2), GameDataManagerWrapperJni.SCORES.get("coins"));
		assertEquals(2, Collections.frequency(ActionUtilsWrapperJni.RECEIVED, "newPurchase coins"));
		UserDataService userData = DI.getRootInjector().getInstance(UserDataService.class);
		assertEquals(2, ConsumableItem.newConsumableItemFromString(userData.get("coins")).quantity);
		assertFalse(mInApp.isPurchased("inAppProduct_coins"));
	}

	@Test
	public void removeAdsHidesTheBanners() {
		PurchasingManager.putItem("com.privotec.mpandroid_removeads", Item.ItemType.ENTITLED, "$2.99", "No ads");
		PurchasingManager.answerPaid(true);
		startApp();
		PSDKBannersServiceWrapper banners = new PSDKBannersServiceWrapper();
		// The banners must become active before show can succeed; once removeads is bought, the
		// banner is hidden and ads are off, and only removeads is unlocked, not level2.
		assertTrue(Harness.runUntil(banners::isActive, 5000));
		assertTrue(banners.show());
		mInApp.purchase("inAppProductRemoveAds");
		settle();
		assertFalse(ServiceManager.instance().getBanners().isShown());
		assertFalse(mInApp.isAdsActive());
		assertEquals(1f, game("inAppProductRemoveAds"), 0);
		assertEquals(0f, game("inAppProduct_level2"), 0);
	}

	@Test
	public void adsOnlySaleModelFreesOtherProductsOnceTheAdsOnlyProductIsPriced() {
		// saleModel is set before the activity is created, so the service reads it when it starts
		// up.
		DI.getRootInjector().getInstance(ConfigurationService.class).set("saleModel", "inAppAdsOnly");
		PurchasingManager.putItem("com.privotec.mpandroid_adsonly", Item.ItemType.ENTITLED, "$0.99", "Ads only");
		mApp = Robolectric.buildActivity(MainActivity.class).create();
		// At init the store has not been asked: the ads-only product has no price yet, nothing is free.
		assertEquals(0f, game("inAppProduct_level2"), 0);

		// Once the activity is started and resumed, the store prices adsonly; from then on level2
		// reads as unlocked, while the full version, remove ads and adsonly itself still read 0.
		mApp.start().resume();
		settle();
		assertEquals(1f, game("inAppProduct_level2"), 0);
		for (String mustBeBought : Arrays.asList("inAppProductFullVersion", "inAppProductRemoveAds", "inAppProduct_adsonly")) {
			assertEquals(mustBeBought, 0f, game(mustBeBought), 0);
		}
	}
}
