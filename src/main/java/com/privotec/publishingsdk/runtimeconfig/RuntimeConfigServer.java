/*
 * Returns fixed answers: getLatestBundleInfo reports false, so RuntimeConfigImpl falls back to
 * downloading gld.json.
 */
package com.privotec.publishingsdk.runtimeconfig;

public class RuntimeConfigServer 
{
	public boolean getLatestBundleInfo(String appId, String appVer, String store)
	{
		return false;
	}
	
	public String getLatestBundleLocation(String appId, String appVer, String store)
	{
		return "";
	}
	
	public String getServerVersion()
	{
		return null;
	}
	
	public String getBundleLocation()
	{
		return null;
	}
}
