// Stand-in for AdColony 2.x's AdColonyV4VCListener (com.jirbo.adcolony): the reward of a finished view.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
