// Stand-in for AdColony 2.x's AdColonyAd (com.jirbo.adcolony): the ad handed to the ad listener.
package com.jirbo.adcolony;

public class AdColonyAd {
}
