/*
 * Connects the app to the publishing SDK's location manager in both directions. Queries and
 * commands look up the manager through the ServiceManager singleton on each call, and fall back to
 * false, 0 or an empty string when either one is missing. Delegate callbacks from the SDK are
 * passed to a new LocationMgrDelegateWrapperJni each time. When the moreApps location closes, the
 * activity is told before the wrapper.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

@Singleton
public class LocationMgrServiceBridge implements LocationMgrDelegate
{
	private BaseActivity mainActivity;

	/**
	 * Returns null when no ServiceManager instance is available, so each caller checks the result
	 * before use.
	 */
	private LocationMgr getLocationMgrService(){
		LocationMgr locationMgr = null;		
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			locationMgr = sm.getLocationMgr();
		}
		
		return locationMgr;
	}
	
	public void enable(boolean val){
		LocationMgr locationMgr = getLocationMgrService();
		if ( locationMgr != null )
		{
			locationMgr.enable(val);
		}
	}
	
	/**
	 * Goes through the app shelf service rather than the location manager; an empty string means
	 * no service was reached.
	 */
	public String getHouseAdsConfiguration(){
		String retval = "";
		ServiceManager sm = ServiceManager.instance();
		if ( sm != null )
		{
			AppShelfService appshelfMgr = sm.getAppShelfService();
			if ( appshelfMgr != null )
			{
				retval = appshelfMgr.getHouseAdsConfiguration();
			}
		}
		
		return retval;
	}
	
	public boolean isLocationConfigured(String location){

		boolean retval = false;
		LocationMgr locationMgr = getLocationMgrService();		
		if ( locationMgr != null )
		{
			retval = locationMgr.isLocationConfigured(location);
		}
		
		return retval;
	}
	
	/**
	 * 0 when no manager is available; otherwise the manager's own value is passed through.
	 */
	public long isLocationReady(String location){
		
		long retval = 0;
		LocationMgr locationMgr = getLocationMgrService();		
		if ( locationMgr != null )
		{
			retval = locationMgr.isLocationReady(location);
		}
		
		return retval;
	}
	
	public void onClosed(String location, long sourceAttributes){
		// The name match ignores case, and the activity is told only when one has been set. The
		// JNI wrapper is told in every case.
		if (location.equalsIgnoreCase("moreApps") && mainActivity!=null)
		{
			mainActivity.onAppshelfClosed();
		}
		
		
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		wrapper.onLocationClosed(location, sourceAttributes);
	}
	
	public void onConfigurationLoaded(){
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		wrapper.onConfigurationLoaded();
	}
	
	public void onLocationFailed(String location, PublishingSDKErrors error){
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		// The error enum is passed on as its toString text.
		wrapper.onLocationFailed(location, error.toString());
	}
	
	public void onLocationLoaded(String location, long sourceAttributes){
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		wrapper.onLocationLoaded(location, sourceAttributes);
	}
	
	public void onShowFailed(String location, long sourceAttributes){
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		wrapper.onLocationShowFailed(location, sourceAttributes);
	}
	
	public void onShown(String location, long sourceAttributes){
		LocationMgrDelegateWrapperJni wrapper = new LocationMgrDelegateWrapperJni();
		wrapper.onLocationShown(location, sourceAttributes);
	}


	// Setter method of mainActivity.
	public void setMainActivity(BaseActivity mainActivity){
		this.mainActivity = mainActivity;
	}
	
	/**
	 * Same fallback as isLocationReady: 0 without a manager.
	 */
	public long show(String location){
		long retval = 0;
		LocationMgr locationMgr = getLocationMgrService();		
		if ( locationMgr != null )
		{
			retval = locationMgr.show(location);
		}

		return retval;
	}
}
