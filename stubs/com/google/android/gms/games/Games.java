// Stand-in for Play games services' Games entry point: the APIs the code calls, over the one local
// player that the GoogleApiClient stand-in signs in.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "games";
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	private Games() {
	}
}
