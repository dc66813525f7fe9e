// Stand-in for Play games services' Achievement: one achievement of the local player, kept in
// memory by the Achievements stand-in.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mId;
	private final int mType;
	int mCurrentSteps;
	boolean mRevealed;
	boolean mUnlocked;

	/** An achievement as the game's console defines it: hidden, locked, no steps. */
	public Achievement(String id, int type) {
		mId = id;
		mType = type;
	}

	public String getAchievementId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}

	@Override
	public String toString() {
		return mId + (mUnlocked ? " unlocked" : mRevealed ? " revealed" : " hidden")
				+ (mType == TYPE_INCREMENTAL ? ", steps " + mCurrentSteps : "");
	}
}
