// Stand-in for Play games services' Leaderboards API: submitted scores are kept in memory (the best
// submitted per leaderboard id, in SCORES) and the screens are intents the activity starts for a result.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards {
	/** The local player's best score per leaderboard id. */
	public static final Map<String, Long> SCORES = new ConcurrentHashMap<String, Long>();

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		// Keeps the highest; real leaderboards can rank lower scores as better.
		SCORES.merge(leaderboardId, score, Math::max);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}
}
