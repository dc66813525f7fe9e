// Stand-in for Play games services' AchievementBuffer: a loaded list of achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer {
	private final List<Achievement> mAchievements;

	AchievementBuffer(List<Achievement> achievements) {
		mAchievements = achievements;
	}

	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}

	/**
	 * Does nothing here; the real buffer releases its data and should be closed.
	 */
	public void close() {
	}
}
