/*
 * Stores string pairs in the activity's private shared preferences, which are named after the
 * package. Reads, deletes and key checks go to the preferences at once. Writes are queued and then
 * committed by a background thread that wakes every second and drains the queue, so a read right
 * after writeKeyValue may not see the value yet.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Singleton
public class KeyValueStorage implements Runnable
{
	Activity mMainActivity;
	List<Pair<String,String>> mKeyValues;
	SharedPreferences mPrefs;
	
	public boolean deleteKeyValue(String key)
	{
		return mPrefs.edit().remove(key).commit();
	}
	
	public String getApplicationName()
	{
		int stringId = mMainActivity.getApplicationInfo().labelRes;
		return mMainActivity.getString(stringId);
	}
	
	public boolean hasKey(String key)
	{
		return mPrefs.contains(key);
	}
	
	public String readKeyValue(String key)
	{
		return mPrefs.getString(key, null);
	}

	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(1000);
				
				while (!mKeyValues.isEmpty())
				{
					String sKey, sValue;				    				  
					Pair<String, String> p;
					
					synchronized (mKeyValues)
					{
						Iterator<Pair<String,String>> it = mKeyValues.iterator();
						p = it.next();
						it.remove();
					}
					
					sKey = p.first;
					sValue = p.second;
					mPrefs.edit().putString(sKey, sValue).commit();
				}
			}
			catch (InterruptedException e) {
			    e.printStackTrace();			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must run first: it creates the preferences and the queue that the other methods use. Each
	 * call also starts another flushing thread.
	 */
	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
		mPrefs = mMainActivity.getSharedPreferences(mMainActivity.getPackageName(),Context.MODE_PRIVATE);
		mKeyValues = new ArrayList<Pair<String, String>>();
		
		new Thread(this).start();
	}

	public boolean writeKeyValue(String key, String value)
	{
		synchronized (mKeyValues)
		{
			mKeyValues.add(new Pair<String, String>(key, value));
		}
		
		// Always true: the value is only queued here, and commit results are never reported back.
		return true;
	}

}
