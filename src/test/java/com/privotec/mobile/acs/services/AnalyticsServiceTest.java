/*
 * Robolectric tests that send game events through AnalyticsService and check what FlurryAgent
 * recorded, with the game level set to 5 before each test.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.flurry.android.FlurryAgent;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
	private ActivityController<MainActivity> mApp;
	private final AnalyticsService mService = new AnalyticsService();

	@Before
	public void setUp() throws Exception {
		mApp = AnalyticsBackEnd.start();
		GameDataManagerWrapperJni.level = 5;
	}

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	private static void assertFlurryGot(String event) {
		assertTrue(FlurryAgent.events().toString(), FlurryAgent.events().contains(event));
	}

	@Test
	public void gameEventsReachTheSdkAnalyticsWithTheGamesLevel() {
		// The comma form splits both lists in step: "Mode,Zone" with "story,north" becomes
		// Mode=story, Zone=north, and Level_ID=5 is added.
		mService.logEventWithParams("Comma", "Mode,Zone", "story,north", false);
		// The two-pair form gets no Level_ID, as its expected entry shows.
		mService.logEventWithParam2("Timed", "Scene", "map", "Zone", "north", true);
		mService.endTimedEvent("Timed");
		assertFlurryGot("logEvent Comma {Level_ID=5, Mode=story, Zone=north}");
		assertFlurryGot("logEvent Timed {Scene=map, Zone=north} timed");
		assertFlurryGot("endTimedEvent Timed {}");
	}

	@Test
	public void commaListFormSendsAtMostTenParameters() {
		// Nine pairs plus Level_ID make ten. Twelve pairs keep only the first ten, without
		// Level_ID, and the harness log records the dropped l.
		mService.logEventWithParams("Nine", "a,b,c,d,e,f,g,h,i", "1,2,3,4,5,6,7,8,9", false);
		mService.logEventWithParams("Twelve", "a,b,c,d,e,f,g,h,i,j,k,l", "1,2,3,4,5,6,7,8,9,10,11,12", false);
		assertFlurryGot("logEvent Nine {Level_ID=5, a=1, b=2, c=3, d=4, e=5, f=6, g=7, h=8, i=9}");
		assertFlurryGot("logEvent Twelve {a=1, b=2, c=3, d=4, e=5, f=6, g=7, h=8, i=9, j=10}");
		assertTrue(Harness.logged("logEventWithParams", "removed key l and value12"));
	}
}
