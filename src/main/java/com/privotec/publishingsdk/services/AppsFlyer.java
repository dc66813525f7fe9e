/*
 * Reports one purchase, with price and currency passed as strings.
 */
package com.privotec.publishingsdk.services;

public interface AppsFlyer {
	void reportPurchase(String price, String currency);
}
