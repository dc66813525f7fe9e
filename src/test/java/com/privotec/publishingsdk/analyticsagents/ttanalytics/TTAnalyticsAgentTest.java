package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import static com.privotec.mpandroid.AnalyticsBackEnd.reached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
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

	@Test
	public void recordsGoToTheKeysStreamAndAreHandedOverOnStop() throws Exception {
		mApp = AnalyticsBackEnd.start();
		ServiceManager.instance().getAnalytics().logEvent(2, "TTJob", null, false);
		Harness.runUntil(() -> reached("TTJob").equals("T"), 5000);
		Harness.runUntil(() -> false, 200);

		mApp.pause().stop();
		boolean handedOver = Harness.runUntil(() -> submitted("\"TTJob\""), 5000);
		mApp.destroy();
		assertTrue(handedOver);
		String record = KinesisRecorder.submitted().stream().filter(r -> r.contains("\"TTJob\"")).findFirst().get();
		assertTrue(record, record.startsWith("US_WEST_2/psdk-analytics (STANDINACCESSKEYID) {\"userId\":\"anonymous\""));
		assertTrue(submitted("\"type\":\"sessionStart\""));
	}

	@Test
	public void expiredKeyBuffersEventsInsteadOfSending() throws Exception {
		mApp = AnalyticsBackEnd.start(AnalyticsBackEnd.analytics(System.currentTimeMillis() - 24 * 3600 * 1000));
		assertTrue(Harness.runUntil(() -> Harness.logged("TTAnalyticsAgent", "has expired"), 5000));
		ServiceManager.instance().getAnalytics().logEvent(2, "Buffered", null, false);

		mApp.pause().stop();
		Harness.runUntil(() -> false, 500);
		mApp.destroy();
		assertEquals("", reached("Buffered"));
		assertFalse(submitted("\"Buffered\""));
		Set<String> backup = mApp.get().getSharedPreferences("ttEventsBackup", Context.MODE_PRIVATE).getStringSet("ttEventsBackup", null);
		assertTrue(backup.stream().anyMatch(e -> e.contains("\"eventName\":\"Buffered\"")));
	}
}
