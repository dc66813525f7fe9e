/*
 * Gives the house ads configuration as one single string.
 */
package com.privotec.publishingsdk.services;

public interface AppShelfService {
	String getHouseAdsConfiguration();
}
