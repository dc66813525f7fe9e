// Stand-in for AdColony 2.x's AdColonyV4VCReward (com.jirbo.adcolony): whether a view earned the reward.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
	private final boolean mSuccess;

	AdColonyV4VCReward(boolean success) {
		mSuccess = success;
	}

	public boolean success() {
		return mSuccess;
	}
}
