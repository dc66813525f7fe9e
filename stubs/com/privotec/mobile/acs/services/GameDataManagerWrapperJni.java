// Stand-in for the game's native (cocos2d-x C++) game-data manager, reached through JNI: the
// player's level and named scores. It keeps the game's values in memory, where a run and tests
// can set and show them.
package com.privotec.mobile.acs.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameDataManagerWrapperJni {
	// The game's current level and its named scores.
	public static volatile int level = 1;
	public static final Map<String, Integer> SCORES = new ConcurrentHashMap<String, Integer>();

	public GameDataManagerWrapperJni() {
	}

	public int getLevel() {
		return level;
	}

	public boolean scoreExists(String name) {
		return SCORES.containsKey(name);
	}

	public void setScore(String name, int score) {
		SCORES.put(name, score);
	}

	public int getScore(String name) {
		Integer score = SCORES.get(name);
		return score != null ? score : 0;
	}
}
