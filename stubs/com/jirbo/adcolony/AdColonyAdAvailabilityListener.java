// Stand-in for AdColony 2.x's AdColonyAdAvailabilityListener (com.jirbo.adcolony): a zone's ad came or went.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
