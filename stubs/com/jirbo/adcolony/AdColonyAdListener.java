// Stand-in for AdColony 2.x's AdColonyAdListener (com.jirbo.adcolony): start and end of one ad.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
