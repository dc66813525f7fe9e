// Stand-in for AdColony 2.x's AdColonyV4VCAd (com.jirbo.adcolony): a rewarded video of one zone.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	private AdColonyAdListener mListener;

	/**
	 * The zone id is ignored in this stub, unlike AdColony, which plays that zone's ad.
	 */
	public AdColonyV4VCAd(String zoneId) {
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}

	public void show() {
		AdColony.play(this, mListener);
	}
}
