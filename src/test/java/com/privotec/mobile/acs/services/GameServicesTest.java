/*
 * Checks the services that the root injector hands out once MainActivity has been created, started
 * and resumed: the application context, a shared instance, the language, configuration values, a
 * JSON date round trip, key-value storage, user data persistence and named notifications. Each
 * test gets a new activity in setUp and ends it through Harness.finish in tearDown. One test
 * builds a second root injector with DI.init to show what a new start would see, so what it checks
 * is only the state that was saved before that call.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.inject.Injector;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.I18nService;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

	private ActivityController<MainActivity> mApp;
	private Injector mServices;

	@Before
	public void setUp() {
		// The activity is brought to the resumed state before DI.getRootInjector is called, so the
		// tests see the injector as it stands while the game runs.
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mServices = DI.getRootInjector();
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void injectorIsBuiltFromTheApplicationContext() {
		assertSame(RuntimeEnvironment.getApplication(), mServices.getInstance(ApplicationService.class).getContext());
		// Two lookups of S3Service must return the same object, so the binding is expected to give
		// one instance per injector.
		assertSame(mServices.getInstance(S3Service.class), mServices.getInstance(S3Service.class));
		assertEquals("en", mServices.getInstance(I18nService.class).currentLanguage());
	}

	@Test
	public void configJsonIsRead() {
		ConfigurationService config = mServices.getInstance(ConfigurationService.class);
		// Values are read back as strings, so busyIndicatorDelay compares as "2", and
		// shortCircuitPurchases, which is not set, reads as null.
		assertEquals("amazon", config.get("store"));
		assertEquals("2", config.get("busyIndicatorDelay"));
		assertNull(config.get("shortCircuitPurchases"));
		assertFalse(config.isInAppPurchaseDebug());
		// set changes what later get calls on the same service return.
		config.set("allProductsRemoveAds", "yes");
		assertEquals("yes", config.get("allProductsRemoveAds"));
	}

	@Test
	public void anEveningDateComesBackFromJsonUnchanged() {
		JsonService json = mServices.getInstance(JsonService.class);
		// The time is built in the default time zone at 21:15:30, so the round trip must keep the
		// hour and not shift it by a zone offset.
		Date evening = new GregorianCalendar(2024, Calendar.MARCH, 7, 21, 15, 30).getTime();
		assertEquals(evening, json.fromJson(json.toJson(evening), Date.class));
	}

	@Test
	public void queuedWriteIsReadAfterItIsCommitted() {
		KeyValueStorage storage = mServices.getInstance(KeyValueStorage.class);
		// writeKeyValue returns true at once, but the read is retried under runUntil with a limit
		// of 5000, because the write is treated as queued and committed later.
		assertTrue(storage.writeKeyValue("best", "42"));
		assertTrue(Harness.runUntil(() -> "42".equals(storage.readKeyValue("best")), 5000));
		assertTrue(storage.hasKey("best"));
		// After deleteKeyValue the key reads as null.
		assertTrue(storage.deleteKeyValue("best"));
		assertNull(storage.readKeyValue("best"));
		assertEquals("Back end", storage.getApplicationName());
	}

	@Test
	public void userDataSurvivesARestartOnlyOnceSaved() {
		UserDataService userData = mServices.getInstance(UserDataService.class);
		// level and the purchases-scoped sku are written before save, while unsaved is put after
		// save and lives only in memory.
		userData.put("level", "3");
		userData.put("sku", "1", "purchases");
		userData.save();
		userData.put("unsaved", "x");

		// DI.init builds a new root injector from the application, as a restart would; its
		// UserDataService must be a different object that reads back only what save wrote.
		DI.init(RuntimeEnvironment.getApplication());
		UserDataService restarted = DI.getRootInjector().getInstance(UserDataService.class);
		assertNotSame(userData, restarted);
		assertEquals("3", restarted.get("level"));
		assertEquals("1", restarted.get("sku", "purchases"));
		assertNull(restarted.get("unsaved"));
	}

	@Test
	public void notificationsReachTheObserversOfTheirName() {
		NotificationService notifications = mServices.getInstance(NotificationService.class);
		List<String> got = new ArrayList<String>();
		// The observer receives a NotificationService.Notification and records it as name=object.
		Observer observer = (o, arg) -> {
			NotificationService.Notification n = (NotificationService.Notification) arg;
			got.add(n.name + "=" + n.object);
		};
		notifications.addObserver(observer, "levelDone");
		notifications.postNotification("levelDone", 7);
		// Only the first post reaches the observer: "other" has a different name, and the last
		// levelDone comes after removeObserver, so the list holds exactly levelDone=7.
		notifications.postNotification("other");
		notifications.removeObserver(observer, "levelDone");
		notifications.postNotification("levelDone");
		assertEquals(List.of("levelDone=7"), got);
	}
}
