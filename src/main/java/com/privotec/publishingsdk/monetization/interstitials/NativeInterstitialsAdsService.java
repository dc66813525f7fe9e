/*
 * Wraps an interstitial ad provider class that is found by name at runtime and built through
 * reflection, then forwards cacheAd, show and stopAds to it. The provider gets this service as its
 * LocationInternalDelegate, so its callbacks come back here. Here they update the inherited
 * mCached flag and are passed on to the delegate given to the constructor, with this service as
 * the caller. The provider is created once, in the constructor, after the superclass has set up
 * mAppInfo and mDelegate.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class NativeInterstitialsAdsService extends InterstitialsAdsService implements LocationInternalDelegate {
	
	/**
	 * Set only when every step of createAdsProvider succeeds; any failure is logged and leaves it
	 * null.
	 */
	InterstitialsAdsProviders mInterstitialsAdsProviders;
	
	public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] activityOrientation, ConfigurationFetcherHelper configFetcher, 
			String adTag, String className, String objectName, LocationInternalDelegate delegate) {
		super(appInfo, activityOrientation, configFetcher, adTag, objectName, delegate);
		createAdsProvider(className, adTag);
	}
	
	/**
	 * Looks the class up with Class.forName first and falls back to ServiceManager's
	 * loadAdProviderClass only when that fails. The class needs a declared constructor taking an
	 * Activity, a String ad tag and a LocationInternalDelegate; setAccessible lets it be called
	 * even if it is not public.
	 */
	private void createAdsProvider(String className, String adTag) {
		Class<?> adProviderClass = null;
		try {
			adProviderClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage());
		}
		if (adProviderClass == null) {
			try {
				adProviderClass = ServiceManager.instance().loadAdProviderClass(className);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage());
				return;
			}
		}
		Constructor<?> constructor;
		try {
			constructor = adProviderClass.getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class);
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
			return;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
			return;
		}
		
		Object providerObject;
		try {
			// Passing this as the delegate is what routes the provider's callbacks to the
			// overrides below.
			providerObject = constructor.newInstance(mAppInfo.getActivity(), adTag, this);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
			return;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
			return;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
			return;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
			return;
		}		
		// The cast throws ClassCastException if the loaded class does not implement
		// InterstitialsAdsProviders, and that exception is not caught here.
		mInterstitialsAdsProviders = (InterstitialsAdsProviders)providerObject;
	}
	
	@Override
	public boolean cacheAd() {
		return mInterstitialsAdsProviders.cacheAd();
	}
	
	@Override
	public void show() {
		mInterstitialsAdsProviders.show();
	}
	
	@Override
	public void stopAds() {
		mInterstitialsAdsProviders.stopAds();
	}
	
	@Override
	public void onClicked(String adTag, Object caller) {
		mDelegate.onClicked(adTag, this);
	}
	
	/**
	 * A null caller is passed on as null; any other caller is replaced by this service.
	 */
	@Override
	public void onClosed(String adTag, Object caller) {
		mDelegate.onClosed(adTag, (caller == null?null:this));
	}

	/**
	 * Within this class mCached is set true only on a load, and cleared on a load failure, a show
	 * or a show failure.
	 */
	@Override
	public void onLocationFailed(String adTag, PublishingSDKErrors error,
			Object caller) {
		mCached = false;
		mDelegate.onLocationFailed(adTag, error, this);
	}
	
	@Override
	public void onLocationLoaded(String adTag, Object caller) {
		mCached = true;
		mDelegate.onLocationLoaded(adTag, this);
	}
	
	@Override
	public void onShowFailed(String adTag, Object caller) {
		mCached = false;
		mDelegate.onShowFailed(adTag, this);
	}
	
	@Override
	public void onShown(String adTag, Object caller) {
		mCached = false;
		mDelegate.onShown(adTag, this);
	}
}
