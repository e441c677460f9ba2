package org.cocos2dx.cpp.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import org.cocos2dx.cpp.utils.AppLifecycle;

public class NotificationLifecycleListener extends AppLifecycle
{
	public static NotificationLifecycleListener sInstance = null;

	/**
	 * Created on first call. The constructor is private, so this is the only way to get an
	 * instance.
	 */
	public static NotificationLifecycleListener getInstance()
	{
		if(sInstance == null) {
			sInstance = new NotificationLifecycleListener();
		}
		return sInstance;
	}

	private NotificationLifecycleListener()
	{
	}

	@Override
	public void onResume(Activity activity)
	{
		super.onResume(activity);
	}	

	@Override
	public void onPause(Activity activity)
	{
		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity)
	{
		// Pending notifications are saved before the base class handles the destroy.
		saveLocalNotifications();
		super.onDestroy(activity);
	}
	
	private static SharedPreferences getDefaultSharedPreferences(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/*
	 * Builds a notification ID from the given id, offset by the timestamp
	 */
	private long setNotificationWithSameID(long id, long timestamp)
	{
		// Prefixes the id's digits with 666 and adds the timestamp, e.g. id 12 and timestamp 1000
		// give 66612 + 1000 = 67612. A negative id or one too long for a long throws
		// NumberFormatException.
		return timestamp + Long.parseLong("666" + Long.toString(id));
	}
	
	public void scheduleLocalNotification(long id, long timestamp, String title, String body, String soundName, int badgeNumber, boolean isDelta)
	{
	}
	
	public boolean cancelLocalNotification(long id)
	{
    return false;
	}
	
	public void cancelAllLocalNotifications()
	{
	}
	/**
	 * Otto calls this only while this object is registered on a bus that posts the event.
	 */
	@Subscribe
	public void onTokenRefreshEvent(GCMInstanceService.OnTokenRefreshedEvent event)
	{
	}
	
	public void saveLocalNotifications()
	{
	}
	
	public void rescheduleNotifications()
	{
	}
	
	public boolean isLocalNotificationRegistered(long id)
	{
    return false;
	}
	
	public void removeNotification(long id, long timestamp)
	{
	}
	
	public void registerForRemoteNotification()
	{
	}
	
	public boolean isRemoteNotificationRegistered()
	{
    return false;
	}
	
	public String getGCMID() {
    return null;
	}
}
