package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

/**
 * Service to set & unset local notification
 *
 */
@Singleton
public class LocalNotificationService
{
	/**
	 * Schedules and cancels alarm-driven local notifications, mapping each string ID to a
	 * persisted numeric alarm ID.
	 */
	private Activity mMainActivity;
	private NotificationManager mNotificationManager = null;
	private int mNotificationsIssuedCounter = 0;
	private ArrayList<String> mNotificationMessages = new ArrayList<String>();
	private Class<?> mLocalNotificationReceiverClass;
	private int mNextUniqueId = -1;
    private static String mUserDataPrefix = "LocalNotification_";
	
	@Inject private UserDataService mUserDataService;



    /**
     * Loads the next alarm ID on first use: the stored counter, or 1000 when none has been saved.
     */
    private void checkNextUniqueId()
    {
        if (mNextUniqueId < 0)
        {
            String sMaxUniqueId = mUserDataService.get(mUserDataPrefix + "maxUniqueId");
            if (sMaxUniqueId!=null)
                mNextUniqueId = Integer.parseInt(sMaxUniqueId);
            else
                mNextUniqueId = 1000;
        }
    }

    public static String getUserDataPrefix()
    {
        return mUserDataPrefix;
    }

    private void setNextUniqueId ( int nextUniqueId )
    {
        // Only a larger value is persisted, so the stored counter never goes backwards.
        if (nextUniqueId > mNextUniqueId)
        {
            mUserDataService.put(mUserDataPrefix + "maxUniqueId", Integer.toString(nextUniqueId));
        }
        mNextUniqueId = nextUniqueId;
    }


    public NotificationManager getNotificationManager()
    {
        return mNotificationManager;
    }

    public ArrayList<String> getNotificationMessages()
    {
        return mNotificationMessages;
    }

    public int getNotificationsIssuedCounter()
    {
        return mNotificationsIssuedCounter;
    }

    public void incrementNotificationsIssuedCounter()
    {
        mNotificationsIssuedCounter++;
    }

    public void removeAllNotification ( )
    {
        Map<String, ?> userData = mUserDataService.getAll();
        String idCut = "";
        if (userData != null)
        {
            for (String key : userData.keySet())
            {
                // Key must be longer than the prefix, so a key equal to the bare prefix is
                // skipped.
                // The counter key shares the prefix and is kept, so new ids keep counting on.
                if ( key.length()>mUserDataPrefix.length() && key.substring(0, mUserDataPrefix.length()).compareTo(mUserDataPrefix) == 0
                        && !key.equals(mUserDataPrefix + "maxUniqueId")) {
                    idCut=key.substring(mUserDataPrefix.length());
                    removeNotification( idCut );
                }
            }
        }

    }


    /**
     * Remove an existing local notification & its alarm
     * @param sNotificationID ID of the existing local notification
     */
    public void removeNotification(String sNotificationID)
    {
		final String valueStored = mUserDataService.get(mUserDataPrefix + sNotificationID);
		if (valueStored != null)
		{
			mUserDataService.remove(mUserDataPrefix + sNotificationID);

			int uniqueAlarmId = Integer.parseInt(valueStored);
            Intent intentWake = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
            Context context = mMainActivity.getApplicationContext();
            // FLAG_NO_CREATE returns null when no matching alarm is pending, so nothing new is
            // created just to cancel it.
            PendingIntent pi = PendingIntent.getBroadcast(context, uniqueAlarmId, intentWake, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                pi.cancel();
            }
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification 0 and clears all messages, not only those of the removed ID.
            mNotificationManager.cancel(0);
            mNotificationMessages.clear();
        }
	}
	
	/**
	 * Schedule a new local notification & its alarm
	 * @param sNotificationID ID of the new local notification
	 * @param nSeconds time of the notification, in seconds since the epoch
	 * @param sMessage the notification message
	 * @param sSound sound to play
	 * @param extraParams general parameters string (used for passing more complex information in form of json)
	 */
    public void scheduleNotification(String sNotificationID, int nSeconds, String sMessage, String sSound, final String extraParams)
	{
		final String valueStored = this.mUserDataService.get(mUserDataPrefix + sNotificationID);
        int uniqueAlarmId = 0 ;
        // First schedule for this ID takes a fresh alarm ID; rescheduling reuses the stored one so
        // it replaces the earlier alarm.
        if (valueStored == null)
        {
            this.mUserDataService.put(mUserDataPrefix + sNotificationID, Integer.toString(mNextUniqueId));
            uniqueAlarmId = mNextUniqueId;
            // Requires setMainActivity to have run first, or the stored ID here is -1.
            setNextUniqueId(mNextUniqueId + 1);
            this.mUserDataService.save();
        }
        else
        {
            uniqueAlarmId = Integer.parseInt(valueStored);
        }

        // Create intent that will start the receiver when the alarm fires
        Intent intentWake = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);

        // Pass notification uid
        intentWake.putExtra("notification_id_numeric", uniqueAlarmId);
        intentWake.putExtra("notification_id", sNotificationID);
        intentWake.putExtra("notification_message", sMessage);
        intentWake.putExtra("notification_sound", sSound);
		intentWake.putExtra("extra_params", extraParams);

        // Request code is the unique alarm ID; FLAG_UPDATE_CURRENT refreshes extras for an
        // existing one.
        PendingIntent pi = PendingIntent.getBroadcast(mMainActivity.getBaseContext(), uniqueAlarmId, intentWake, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mMainActivity.getBaseContext().getSystemService(mMainActivity.getBaseContext().ALARM_SERVICE);
        // nSeconds is an int of epoch seconds; 1000L widens before multiplying, e.g. 1700000000
        // gives 1700000000000 ms.
        am.set(AlarmManager.RTC_WAKEUP, nSeconds * 1000L, pi);
	}
		
	public void setLocalNotificationReceiverClass(Class<?> localNotificationReceiverClass)
	{
		mLocalNotificationReceiverClass = localNotificationReceiverClass;
	}

	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
        checkNextUniqueId();
	}

    public void setNotificationsIssuedCounter(int newValue)
    {
        mNotificationsIssuedCounter = newValue;
    }

    public void setmNotificationManager(NotificationManager newValue)
    {
        mNotificationManager = newValue;
    }
}
