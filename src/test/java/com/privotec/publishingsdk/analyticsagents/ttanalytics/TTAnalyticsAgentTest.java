/*
 * Checks TTAnalyticsAgent's Kinesis path. Records are submitted on stop under the configured
 * region, stream and key. An expired key keeps events in the ttEventsBackup shared preferences
 * instead. Events that are open or logged during a pause are backed up rather than lost. The last
 * two tests reach the agent directly: one reads AnalyticsImpl's private agent set by reflection,
 * the other builds the agent with no key.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import static com.privotec.mpandroid.AnalyticsBackEnd.reached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class TTAnalyticsAgentTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	private static boolean submitted(String text) {
		return KinesisRecorder.submitted().stream().anyMatch(r -> r.contains(text));
	}

	private static Set<String> backup(Context context) {
		return context.getSharedPreferences("ttEventsBackup", Context.MODE_PRIVATE).getStringSet("ttEventsBackup", new HashSet<String>());
	}

	@Test
	public void recordsGoToTheKeysStreamAndAreHandedOverOnStop() throws Exception {
		mApp = AnalyticsBackEnd.start();
		ServiceManager.instance().getAnalytics().logEvent(2, "TTJob", null, false);
		Harness.runUntil(() -> reached("TTJob").equals("T"), 5000);
		Harness.runUntil(() -> false, 200);

		mApp.pause().stop();
		// Records are handed over on stop, so the wait comes after it; the result is asserted only
		// after destroy, so destroy always runs first.
		boolean handedOver = Harness.runUntil(() -> submitted("\"TTJob\""), 5000);
		mApp.destroy();
		assertTrue(handedOver);
		String record = KinesisRecorder.submitted().stream().filter(r -> r.contains("\"TTJob\"")).findFirst().get();
		// Each record starts with region, stream and key id before its JSON body, whose userId is
		// anonymous here.
		assertTrue(record, record.startsWith("US_WEST_2/psdk-analytics (STANDINACCESSKEYID) {\"userId\":\"anonymous\""));
		assertTrue(submitted("\"type\":\"sessionStart\""));
	}

	@Test
	public void expiredKeyBuffersEventsInsteadOfSending() throws Exception {
		// The key expiry is set one day in the past: 24*3600*1000 = 86,400,000 ms before now.
		mApp = AnalyticsBackEnd.start(AnalyticsBackEnd.analytics(System.currentTimeMillis() - 24 * 3600 * 1000));
		assertTrue(Harness.runUntil(() -> Harness.logged("TTAnalyticsAgent", "has expired"), 5000));
		ServiceManager.instance().getAnalytics().logEvent(2, "Buffered", null, false);

		mApp.pause().stop();
		Harness.runUntil(() -> false, 500);
		mApp.destroy();
		// Nothing is sent with the expired key, so the event has no reached letter and no Kinesis
		// submission.
		assertEquals("", reached("Buffered"));
		assertFalse(submitted("\"Buffered\""));
		// This read uses a null default, so an absent set fails the test with a
		// NullPointerException instead of passing.
		Set<String> backup = mApp.get().getSharedPreferences("ttEventsBackup", Context.MODE_PRIVATE).getStringSet("ttEventsBackup", null);
		assertTrue(backup.stream().anyMatch(e -> e.contains("\"eventName\":\"Buffered\"")));
	}

	@Test
	public void timedEventEndedAtStopAfterThePauseIsBackedUp() throws Exception {
		mApp = AnalyticsBackEnd.start();
		Field agents = AnalyticsImpl.class.getDeclaredField("mAnalyticsAgents");
		agents.setAccessible(true);
		TTAnalyticsAgent agent = (TTAnalyticsAgent) ((Set<?>) agents.get(ServiceManager.instance().getAnalytics())).stream()
				.filter(a -> a instanceof TTAnalyticsAgent).findFirst().get();
		// The timed event is left open; after onPaused and then onStop, the backup must hold it.
		agent.logEvent("OpenAtStop", null, true);
		agent.onPaused();
		agent.onStop();
		assertTrue(backup(mApp.get()).stream().anyMatch(e -> e.contains("\"eventName\":\"OpenAtStop\"")));
	}

	@Test
	public void eventLoggedWhileThePauseStoresTheBufferIsKept() throws Exception {
		// No key: every event waits in the buffer. The pause runs on a worker thread, as the
		// lifecycle's tasks do, and is held while it stores the first event.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("sendAndroidAdvertisersId", false);
		TTAnalyticsAgent agent = new TTAnalyticsAgent(new PublishingSDKAppInfo(activity), config);
		CountDownLatch storing = new CountDownLatch(1);
		// The override counts down the latch once storing reaches this event, then holds that
		// thread for 300 ms, so another event can be logged while the pause is mid-store.
		agent.saveKinesisLog(new JSONObject() {
			@Override
			public String toString() {
				storing.countDown();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				return super.toString();
			}
		});
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread pause = new Thread(agent::onPaused);
		// An exception on the pause thread would not fail the test on its own, so it is captured
		// and asserted null after join.
		pause.setUncaughtExceptionHandler((t, e) -> failure.set(e));
		pause.start();
		storing.await();
		agent.logEvent("DuringPause", null, false);
		pause.join();
		assertNull(failure.get());
		// The event may have been stored by the pause or may still sit in mPersistencyEvents, so
		// both are searched as one string.
		assertTrue((backup(activity).toString() + agent.mPersistencyEvents).contains("\"eventName\":\"DuringPause\""));
	}
}
