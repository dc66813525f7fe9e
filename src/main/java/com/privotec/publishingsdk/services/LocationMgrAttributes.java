/*
 * Attribute values passed as a long: no source, a source exists, or music playing.
 */
package com.privotec.publishingsdk.services;

public class LocationMgrAttributes {
	public static final long LOCATION_MGR_ATTR_NO_SOURCE = 0;
	public static final long LOCATION_MGR_ATTR_SOURCE_EXIST = 1;
	public static final long LOCATION_MGR_ATTR_PLAYING_MUSIC = 2;
}
