/*
 * Routes named notifications to observers. Each name maps to its own Observable, created on the
 * first addObserver call for that name. postNotification wraps the name and an optional payload in
 * a Notification and hands it to every observer of that name. When no observer has been registered
 * for a name, posting does nothing.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService
{
	private Map<String, Notifications> observersMap = new HashMap<String, Notifications>();
	
	static class Notifications extends Observable 
	{
	    void postNotification(Notification notification) {
	        // Observable notifies only after setChanged, so without this line every post would be
	        // silent.
	        setChanged();
	        notifyObservers(notification);
	    }
	}
	
	public static class Notification
	{
	    public final String name;
	    public Object object = null;
	    /**
	     * Private, so only this service creates notifications. The object field carries the
	     * payload and is null for the one-argument post.
	     */
	    private Notification (String name) {this.name = name;}
	}

	public void addObserver(Observer observer, String notificationName)
	{		
		Log.i("GREET", "addObserver " + notificationName);
		Notifications notifications = observersMap.get(notificationName);
		if (notifications == null)
		{
			notifications = new Notifications();
			observersMap.put(notificationName, notifications);
		}
		notifications.addObserver(observer);
	}

	public void postNotification(String notificationName)
	{
		postNotification(notificationName, null);
	}

	public void postNotification(String notificationName, Object attributes)
	{
		Notifications notifications = observersMap.get(notificationName);
		if (notifications != null)
		{
			Notification notification = new Notification(notificationName);
			notification.object = attributes;
			notifications.postNotification(notification);
		}
	}

	public void removeObserver(Observer observer, String notificationName)
	{
		Notifications notifications = observersMap.get(notificationName);
		if (notifications != null)
		{
			notifications.deleteObserver(observer);
		}
	}
}
