// Stand-in for Vungle 3.x's EventListener (com.vungle.publisher), with only the events VungleDelegate
// reports: an ad became playable or not, an ad started, an ad ended (watched to the end or not).
package com.vungle.publisher;

public interface EventListener {
	void onAdPlayableChanged(boolean isAdPlayable);

	void onAdStart();

	void onAdEnd(boolean wasSuccessfulView);
}
