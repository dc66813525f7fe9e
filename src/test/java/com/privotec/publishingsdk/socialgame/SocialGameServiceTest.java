/*
 * Robolectric tests of the social game service over the Google Play games classes, whose static
 * SCORES, ACHIEVEMENTS and sFailWith fields the tests reset, read and set. The game side is
 * SocialGameServiceBridge, and the service's callbacks are recorded in
 * SocialGameDelegateWrapperJni.CALLS. Names such as "highScores" and "collector" are sent by the
 * game and checked under the ids held in the constants. Setting sFailWith makes the next connect
 * fail with that result.
 */
package com.privotec.publishingsdk.socialgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.privotec.mobile.services.SocialGameDelegateWrapperJni;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialGameServiceTest {
	private static final List<String> CALLS = SocialGameDelegateWrapperJni.CALLS;
	/**
	 * Leaderboard id that the name "highScores" is expected to map to.
	 */
	private static final String HIGH_SCORES = "CgkIlocal_leaderboard_highScores";
	private static final String COLLECTOR = "CgkIlocal_achievement_collector";

	private ActivityController<MainActivity> mApp;
	private final SocialGameServiceBridge mGame = new SocialGameServiceBridge();

	@Before
	public void setUp() {
		// Static state lives across tests, so it is emptied before each.
		CALLS.clear();
		Leaderboards.SCORES.clear();
		Achievements.ACHIEVEMENTS.clear();
	}

	@After
	public void tearDown() {
		// Lets later tests connect normally.
		GoogleApiClient.sFailWith = null;
		// Null when the test destroyed the app itself.
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	private void startApp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// The connect on start reports "socialServiceConnected"; the list is then cleared so tests
		// see only their own calls.
		assertTrue(Harness.runUntil(() -> CALLS.contains("socialServiceConnected"), 5000));
		CALLS.clear();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 10000);
		waitForResumeWork();
	}

	/** Lets the SDK's background resume work (the configuration fetch) end before the app is destroyed. */
	private void waitForResumeWork() {
		// SERIAL_EXECUTOR runs queued tasks one at a time in order, so this countDown runs only
		// after work queued before it.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		Harness.runUntil(() -> done.getCount() == 0, 10000);
	}

	private void idle() {
		// A pause that never ends early, giving queued work 100 ms.
		Harness.runUntil(() -> false, 100);
	}

	@Test
	public void connectsOnStartDisconnectsOnStopAndFullConnectsAgain() {
		startApp();
		assertEquals("Local Player", mGame.getUserName());

		// Stopping disconnects; fullConnect must then connect again and report it.
		mApp.pause().stop();
		assertTrue(Harness.logged("GoogleAPI", "disconnect google service"));
		mGame.fullConnect();
		assertTrue(Harness.runUntil(() -> CALLS.contains("socialServiceConnected"), 5000));
		assertEquals("Local Player", mGame.getUserName());
		// Destroyed here and set to null so tearDown does not finish it again.
		mApp.destroy();
		mApp = null;
	}

	@Test
	public void submitsScoreToTheNamedLeaderboard() {
		startApp();
		assertTrue(mGame.submitScore("highScores", 1200));
		// The score is stored under the leaderboard id, not the name.
		assertEquals(Long.valueOf(1200), Leaderboards.SCORES.get(HIGH_SCORES));
	}

	@Test
	public void unknownLeaderboardNameIsRefused() {
		startApp();
		// An unknown name is refused by both calls with no score, screen or callback.
		assertFalse(mGame.submitScore("noSuchBoard", 10));
		assertFalse(mGame.showLeaderboards("noSuchBoard"));
		idle();
		assertTrue(Leaderboards.SCORES.isEmpty());
		assertNull(shadowOf(mApp.get()).getNextStartedActivityForResult());
		assertTrue(CALLS.isEmpty());
	}

	@Test
	public void unlocksRevealsAndIncrementsAchievements() {
		startApp();
		// Registered as incremental first so "collector" can take steps.
		Achievements.ACHIEVEMENTS.put(COLLECTOR, new Achievement(COLLECTOR, Achievement.TYPE_INCREMENTAL));
		mGame.unlockAchievement("firstWin");
		mGame.revealAchievement("collector");
		mGame.submitAchievements("collector", 5);
		idle();
		mGame.submitAchievements("collector", 3); // below the current steps: dropped
		idle();
		// Unlocking created the firstWin entry under its mapped id.
		assertEquals("CgkIlocal_achievement_firstWin unlocked",
				Achievements.ACHIEVEMENTS.get("CgkIlocal_achievement_firstWin").toString());
		// Steps stay at 5: the later, lower count was not applied.
		assertEquals(COLLECTOR + " revealed, steps 5", Achievements.ACHIEVEMENTS.get(COLLECTOR).toString());
	}

	@Test
	public void showsScreensAndReportsTheirResults() {
		startApp();
		ShadowActivity activity = shadowOf(mApp.get());
		assertTrue(mGame.showLeaderboards("highScores"));
		ShadowActivity.IntentForResult board = activity.getNextStartedActivityForResult();
		// The leaderboard screen is started for a result with its own request code and the
		// leaderboard id as an extra.
		assertEquals(SocialGameBase.REQUEST_LEADERBOARD, board.requestCode);
		assertEquals(HIGH_SCORES, board.intent.getStringExtra("leaderboardId"));
		// A canceled result is reported as leaderboardDidClose(true); the reconnect-required
		// result below gives achievementsDidClose(false).
		activity.receiveResult(board.intent, Activity.RESULT_CANCELED, null);

		assertTrue(mGame.showAchievements());
		ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
		assertEquals(SocialGameBase.REQUEST_ACHIEVEMENTS, screen.requestCode);
		activity.receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		idle();
		assertEquals(Arrays.asList("leaderboardWillShow", "leaderboardDidClose(true)", "achievementsWillShow",
				"achievementsDidClose(false)"), CALLS);
	}

	@Test
	public void failedConnectionReachesConnectionFailed() {
		// Makes every connect fail with NETWORK_ERROR and no resolution.
		GoogleApiClient.sFailWith = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		waitForResumeWork();
		assertTrue(CALLS.isEmpty()); // the quiet connect on start stays silent
		mGame.fullConnect();
		// The explicit connect reports the failure with the result's code name.
		assertTrue(Harness.runUntil(() -> CALLS.contains("connectionFailed(NETWORK_ERROR)"), 5000));

		// With a resolution, the sign-in screen opens and its failed result is reported.
		CALLS.clear();
		// A failure with a resolution intent starts the sign-in screen for a result instead of
		// failing at once.
		GoogleApiClient.sFailWith = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("sign-in"));
		mGame.fullConnect();
		idle();
		ShadowActivity activity = shadowOf(mApp.get());
		ShadowActivity.IntentForResult signIn = activity.getNextStartedActivityForResult();
		assertEquals(SocialGameBase.REQUEST_CODE_RESOLVE_ERR, signIn.requestCode);
		// A failed sign-in result closes the dialog and reports connectionFailed with a message
		// instead of a code name.
		activity.receiveResult(signIn.intent, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
		idle();
		assertEquals(Arrays.asList("connectDialogWillShow", "connectDialogDidClose",
				"connectionFailed(Signing in fails, please check network or account settings)"), CALLS);
	}
}
