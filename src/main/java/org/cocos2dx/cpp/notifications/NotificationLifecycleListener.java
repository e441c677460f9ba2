/*
 * Keeps an in-memory registry of scheduled local notifications as a process-wide singleton and
 * drives AlarmManager for them. Scheduling sets an RTC_WAKEUP alarm whose broadcast intent carries
 * the notification's fields to LocalNotificationReceiver, and records the alarm's request code
 * under the notification id; cancelling walks those codes. When an alarm fires, the receiver calls
 * removeNotification, which drops that code and the whole entry once none remain. The registry is
 * written to the default shared preferences as JSON on activity destroy and read back by
 * rescheduleNotifications, which schedules each entry anew.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.notifications.models.LocalNotificationModel;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationLifecycleListener extends AppLifecycle
{
	/**
	 * Created lazily by getInstance; the private constructor keeps callers on that path.
	 */
	public static NotificationLifecycleListener sInstance = null;

	/**
	 * Preference key holding the JSON array written by saveLocalNotifications.
	 */
	private static final String LOCAL_NOTIFICATIONS_KEY = "local_notifications";

	/**
	 * The registered local notifications by id, each with the request codes of its alarms.
	 */
	private Map<Long, LocalNotificationModel> mLocalNotifications = new HashMap<Long, LocalNotificationModel>();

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
		// Saving before teardown lets rescheduleNotifications rebuild the alarms after the process
		// is gone.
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
	private long buildNotificationID(long id, long timestamp)
	{
		// Prefixes the decimal id with 666 and adds the timestamp: id 5 and timestamp 3600 give
		// 6665 + 3600 = 10265. Callers cast the result to int and use it as the PendingIntent
		// request code that tells one alarm from another.
		return timestamp + Long.parseLong("666" + Long.toString(id));
	}
	
	private static Context getContext()
	{
		return PuzzleCraftApplication.getAppInstance().getAppContext();
	}

	/*
	 * The alarm's intent; intents that differ only in their extras give the same PendingIntent
	 */
	private static PendingIntent getAlarmIntent(Context context, int alarmID, Intent intent)
	{
		return PendingIntent.getBroadcast(context, alarmID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void cancelAlarm(int alarmID)
	{
		Context context = getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A bare intent to the receiver matches the scheduled alarm, because only its component
		// and the request code are compared.
		alarmManager.cancel(getAlarmIntent(context, alarmID, new Intent(context, LocalNotificationReceiver.class)));
	}

	/**
	 * Timestamps are in seconds: since the epoch, or from now when isDelta is set.
	 */
	public void scheduleLocalNotification(long id, long timestamp, String title, String body, String soundName, int badgeNumber, boolean isDelta)
	{
		Context context = getContext();
		int alarmID = (int) buildNotificationID(id, timestamp);
		// Example: with isDelta, timestamp 60 fires 60000 ms after now; without it, timestamp 1000
		// fires at 1000000 ms since the epoch.
		long triggerAtMillis = isDelta ? System.currentTimeMillis() + timestamp * 1000 : timestamp * 1000;
		Intent intent = new Intent(context, LocalNotificationReceiver.class)
				.putExtra(LocalNotificationReceiver.EXTRA_ID, id)
				.putExtra(LocalNotificationReceiver.EXTRA_TIMESTAMP, timestamp)
				.putExtra(LocalNotificationReceiver.EXTRA_TITLE, title)
				.putExtra(LocalNotificationReceiver.EXTRA_BODY, body)
				.putExtra(LocalNotificationReceiver.EXTRA_SOUND_NAME, soundName)
				.putExtra(LocalNotificationReceiver.EXTRA_BADGE_NUMBER, badgeNumber);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with a PendingIntent equal to an existing one replaces that alarm, so
		// scheduling the same id and timestamp twice leaves a single alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getAlarmIntent(context, alarmID, intent));

		// The model made on the first call for an id is kept; later calls only add their alarm ID,
		// so the saved title, body and timestamp stay those of the first call.
		LocalNotificationModel model = mLocalNotifications.get(id);
		if (model == null) {
			model = new LocalNotificationModel(id, timestamp, title, body, soundName, badgeNumber, isDelta);
			mLocalNotifications.put(id, model);
		}
		model.addNotificationID(alarmID);
	}
	
	public boolean cancelLocalNotification(long id)
	{
		// Removing first means a second cancel of the same id returns false and touches no alarms.
		LocalNotificationModel model = mLocalNotifications.remove(id);
		if (model == null) {
			return false;
		}
		for (Integer alarmID : model.getAlarmIDs()) {
			cancelAlarm(alarmID);
		}
		return true;
	}
	
	public void cancelAllLocalNotifications()
	{
		// Iterates a copy of the keys because cancelLocalNotification removes from the map, which
		// would break iteration over the live key set.
		for (Long id : new ArrayList<Long>(mLocalNotifications.keySet())) {
			cancelLocalNotification(id);
		}
	}
	/**
	 * Otto subscriber for token refresh events; it takes no action.
	 */
	@Subscribe
	public void onTokenRefreshEvent(GCMInstanceService.OnTokenRefreshedEvent event)
	{
	}
	
	/**
	 * Keeps the registered notifications in the default preferences, for rescheduleNotifications.
	 */
	public void saveLocalNotifications()
	{
		// Alarm IDs are not written; each entry is rebuilt from its stored timestamp, so an
		// isDelta entry fires that many seconds after the time it is rescheduled.
		JSONArray saved = new JSONArray();
		try {
			for (LocalNotificationModel model : mLocalNotifications.values()) {
				saved.put(new JSONObject().put("id", model.getId()).put("timestamp", model.getTimestamp())
						.put("title", model.getTitle()).put("body", model.getBody())
						.put("soundName", model.getSoundName()).put("badgeNumber", model.getBadgeNumber())
						.put("isDelta", model.isDelta()));
			}
		} catch (JSONException e) {
			// On a JSON error nothing is written and the previously saved list stays.
			CrashlyticsUtils.logException(e);
			return;
		}
		// commit writes synchronously before returning.
		getDefaultSharedPreferences(getContext()).edit().putString(LOCAL_NOTIFICATIONS_KEY, saved.toString()).commit();
	}
	
	public void rescheduleNotifications()
	{
		try {
			// A missing key parses as an empty array, so nothing is scheduled. Entries re-enter
			// the registry through scheduleLocalNotification, so running this again re-sets the
			// same alarms rather than adding new ones.
			JSONArray saved = new JSONArray(getDefaultSharedPreferences(getContext()).getString(LOCAL_NOTIFICATIONS_KEY, "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject model = saved.getJSONObject(i);
				// optString gives an empty string for an absent text field, which the receiver
				// treats as the default sound; a missing id, timestamp, badge or flag throws and
				// ends the loop, leaving later entries unscheduled.
				scheduleLocalNotification(model.getLong("id"), model.getLong("timestamp"), model.optString("title"),
						model.optString("body"), model.optString("soundName"), model.getInt("badgeNumber"),
						model.getBoolean("isDelta"));
			}
		} catch (JSONException e) {
			CrashlyticsUtils.logException(e);
		}
	}
	
	public boolean isLocalNotificationRegistered(long id)
	{
		return mLocalNotifications.containsKey(id);
	}
	
	/**
	 * Removes the alarm that id and timestamp name; the notification stays registered while it has
	 * other alarms.
	 */
	public void removeNotification(long id, long timestamp)
	{
		LocalNotificationModel model = mLocalNotifications.get(id);
		if (model == null) {
			return;
		}
		// Built the same way as in scheduleLocalNotification, so id and timestamp must equal those
		// passed there.
		int alarmID = (int) buildNotificationID(id, timestamp);
		cancelAlarm(alarmID);
		// getAlarmIDs returns the model's own set, so this removal changes the registered model.
		model.getAlarmIDs().remove(alarmID);
		if (model.getAlarmIDs().isEmpty()) {
			mLocalNotifications.remove(id);
		}
	}
	
	/**
	 * Remote notifications are not wired up: registration does nothing, the status reports false
	 * and the GCM id is null.
	 */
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
