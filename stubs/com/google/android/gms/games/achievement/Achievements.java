// Stand-in for Play games services' Achievements API: the local player's achievements are kept in
// memory (ACHIEVEMENTS, by id; a test may put the game's incremental ones there first, as the Play
// console would define them) and the screen is an intent the activity starts for a result.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Achievements {
	/** The local player's achievements by id. */
	public static final Map<String, Achievement> ACHIEVEMENTS = new ConcurrentHashMap<String, Achievement>();

	public interface LoadAchievementsResult {
		AchievementBuffer getAchievements();
	}

	private static Achievement get(String id, int type) {
		return ACHIEVEMENTS.computeIfAbsent(id, k -> new Achievement(k, type));
	}

	public void unlock(GoogleApiClient client, String id) {
		Achievement a = get(id, Achievement.TYPE_STANDARD);
		a.mRevealed = true;
		a.mUnlocked = true;
	}

	public void reveal(GoogleApiClient client, String id) {
		get(id, Achievement.TYPE_STANDARD).mRevealed = true;
	}

	/**
	 * Steps only add up here; the real API unlocks the achievement once its total steps are
	 * reached.
	 */
	public void increment(GoogleApiClient client, String id, int numSteps) {
		Achievement a = get(id, Achievement.TYPE_INCREMENTAL);
		a.mRevealed = true;
		a.mCurrentSteps += numSteps;
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(ACHIEVEMENTS.values()));
		return new PendingResult<LoadAchievementsResult>(() -> buffer);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
}
