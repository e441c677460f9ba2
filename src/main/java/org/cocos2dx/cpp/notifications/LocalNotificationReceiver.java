/*
 * Turns a fired alarm into a shown notification, reading id, title, body, sound, badge number and
 * timestamp from the extras that NotificationLifecycleListener.scheduleLocalNotification puts on
 * the alarm's intent. After posting, it hands id and timestamp back to
 * NotificationLifecycleListener so the listener's record of pending alarms drops the one that just
 * fired.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import org.cocos2dx.cpp.AppActivity;

/**
 * Receives a local notification's alarm, shows the notification and removes that alarm from the
 * notifications still registered. Everything shown travels in the alarm's intent.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	/**
	 * Extra keys shared with NotificationLifecycleListener, which writes them; renaming one on
	 * only one side leaves that field empty or zero when read here.
	 */
	static final String EXTRA_ID = "id";
	static final String EXTRA_TIMESTAMP = "timestamp";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_BODY = "body";
	static final String EXTRA_SOUND_NAME = "soundName";
	static final String EXTRA_BADGE_NUMBER = "badgeNumber";

	private static final String CHANNEL_ID = "local_notifications";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing id extra reads as 0.
		long id = intent.getLongExtra(EXTRA_ID, 0);
		String soundName = intent.getStringExtra(EXTRA_SOUND_NAME);
		// A sound name is a raw resource of the game; none gives the default sound.
		Uri sound = TextUtils.isEmpty(soundName) ? Settings.System.DEFAULT_NOTIFICATION_URI
				: Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification must name a channel; creating one whose id already exists
		// does not add a second, so doing it on every alarm is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			// Older releases have no channels, so the builder takes none.
			builder = new Notification.Builder(context);
		}
		// Tapping opens AppActivity and auto-cancel then removes the notification; a missing badge
		// extra gives 0.
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(intent.getStringExtra(EXTRA_BODY))
				.setNumber(intent.getIntExtra(EXTRA_BADGE_NUMBER, 0))
				.setSound(sound)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class),
						PendingIntent.FLAG_IMMUTABLE));
		// The id is narrowed to its low 32 bits; a later notification with the same value replaces
		// this one in the shade.
		manager.notify((int) id, builder.build());

		// The timestamp must be the raw value given when scheduling, since removeNotification
		// rebuilds the alarm ID from id and timestamp; a missing extra reads as 0.
		NotificationLifecycleListener.getInstance().removeNotification(id, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
	}
}
