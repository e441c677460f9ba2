package org.cocos2dx.cpp.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the boot broadcast sets the saved local notifications again.
 */
public class NotificationRescheduleReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationLifecycleListener.getInstance().rescheduleNotifications();
	}
}
