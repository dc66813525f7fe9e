// Stand-in for Play games services' Players API: the signed-in player is one local player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
	private static final Player LOCAL_PLAYER = new Player("Local Player");

	public Player getCurrentPlayer(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return LOCAL_PLAYER;
	}
}
