/*
 * Base for monetization sources. It keeps per-session display counters and limits, and its
 * constructor registers a connectivity receiver on the host activity. That receiver records
 * network state and calls the connectionLost or connectionRestored hooks, which subclasses may
 * override. Subclasses supply show, close, readiness and enable handling. The counter methods are
 * plain accessors for callers that track appearances within a session.
 */
package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Set;

public abstract class Source extends AppLifeCycleDelegate {
	/**
	 * One-element array so the anonymous receiver can write the flag; it stays false until the
	 * first connectivity broadcast arrives.
	 */
	protected boolean[] mConnectivity = {false};
	private PublishingSDKAppInfo mAppInfo;
	protected boolean mEnabled = true;
	public int mFirstDisplayAtSession;
	public int mTotalNumOfAppearancesInSession;	// 0-based 
	public int mConfiguredNumOfAppearancesInSession;	// Integer.MAX_VALUE by default
	protected Boolean mFirstConfigurationFetched;

	
	/**
	 * appInfo needs a non-null activity, because the receiver is registered before the constructor
	 * returns.
	 */
	public Source(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mFirstDisplayAtSession = 1;
		mTotalNumOfAppearancesInSession = 0;
		mConfiguredNumOfAppearancesInSession = Integer.MAX_VALUE;
		mFirstConfigurationFetched = true;
		
		initConnectivityManager();
	}
	
	public int getConfiguredNumOfAppearancesInSession() {
		return mConfiguredNumOfAppearancesInSession;
	}

	public int getFirstDisplayAtSession() {
		return mFirstDisplayAtSession;
	}

	public void clearLocations() {
	}
	
	public abstract boolean close();

	protected void connectionLost() {}
	
	protected void connectionRestored() {}
	
	public abstract void enable(boolean enable);
	
	/**
	 * The base returns null rather than an empty set, so callers must check for null.
	 */
	public Set<String> getLocations() {
		return null;
	}
	
	public int getTotalNumOfAppearancesInSession() {
		return mTotalNumOfAppearancesInSession;
	}

	private void initConnectivityManager() {

		mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Network state is checked again through Utils on each broadcast instead of being
				// read from the intent. Available calls connectionRestored, otherwise
				// connectionLost, even when the state did not change.
				mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
				if (mConnectivity[0]) {
					connectionRestored();
				}
				else {
					connectionLost();
				}
			}

		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	
	}

	public void incrementTotalNumOfAppearancesInSession() {
		mTotalNumOfAppearancesInSession++;
	}

	public abstract boolean isClosedByBackButton();
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public abstract boolean isLocationReady(String location);
	
	public void resetTotalNumOfAppearancesInSession() {
		mTotalNumOfAppearancesInSession = 0;
	}
	
	public void setConfiguredNumOfAppearancesInSession(int configuredNumOfAppearancesInSession) {
		mConfiguredNumOfAppearancesInSession = configuredNumOfAppearancesInSession;
	}

	public void setFirstDisplayAtSession(int firstDisplayAtSession) {
		mFirstDisplayAtSession = firstDisplayAtSession;
	}
	
	public void setLocation(String locationName) {}
	
	public abstract boolean show(String location);

}
