/*
 * Declares what the shared services need from the app's main activity. Logging, messages and
 * in-app purchase hooks are abstract. The other hooks default to doing nothing, and isForeground
 * reports false unless overridden.
 */
package com.privotec.mobile.acs.services;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
	public abstract boolean isLogEnable();
	public abstract String getInAppKey();
	public abstract void purchase();
	public abstract boolean isPurchasedImpl(String id);
	public abstract void markInAppAsPurchasedImpl(String prod);
	public abstract void log(String msg);
	public abstract void showMessageBox(String title, String message);
	public abstract void showInfoMessage(String title, String message, String text);
	public void setOrientation()
	{	
	}
	public void onAppshelfClosed()
	{	
	}
	public boolean isForeground()
	{
		return false;
	}
	public void handleNotification(Intent intent, int getFrom)
	{
	}
}
