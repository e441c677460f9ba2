/*
 * Tests the alarms NotificationLifecycleListener sets, reading them back from the shadow
 * AlarmManager as request code and trigger time. Two notifications are scheduled, one at an
 * absolute time and one relative to now. Tests then fire one through LocalNotificationReceiver,
 * cancel them, and rebuild them from saved data in a fresh listener, both on request and after a
 * boot broadcast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.notifications.LocalNotificationReceiver;
import org.cocos2dx.cpp.notifications.NotificationLifecycleListener;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends AppTestCase {
    /**
     * AT is an absolute time in seconds, expected to trigger at AT × 1000 ms. IN is a delay in
     * seconds, expected to trigger IN × 1000 ms after scheduling.
     */
    private static final long AT = 1900000000L;
    private static final long IN = 3600L;

    private AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** Each scheduled alarm as its request code and trigger time. */
    private List<List<Long>> scheduled() {
        List<List<Long>> found = new ArrayList<List<Long>>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            found.add(List.of((long) shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs()));
        }
        // Sorted by request code so the order does not depend on AlarmManager. Here 6667 + 3600 =
        // 10267 comes before 66612 + 1900000000 = 1900066612, so index 0 is id 7.
        found.sort((a, b) -> Long.compare(a.get(0), b.get(0)));
        return found;
    }

    private void scheduleTwo(NotificationLifecycleListener notifications) {
        // The final flag decides what the time means: false for id 12 at AT, true for id 7 after
        // IN seconds, as the trigger checks below expect.
        notifications.scheduleLocalNotification(12, AT, "Come back", "Your crops are ready", "", 3, false);
        notifications.scheduleLocalNotification(7, IN, "Energy", "Energy is full", "chime", 1, true);
    }

    /**
     * earliest and latest bracket the scheduling call, since the relative trigger depends on the
     * clock at that moment.
     */
    private void assertTheTwoAlarms(long earliest, long latest) {
        List<List<Long>> alarms = scheduled();
        assertEquals(2, alarms.size());
        assertEquals(List.of(6667L + IN), alarms.get(0).subList(0, 1));
        assertTrue(alarms.get(0).get(1) >= earliest + IN * 1000 && alarms.get(0).get(1) <= latest + IN * 1000);
        // The absolute alarm is checked exactly: 1,900,000,000 × 1000 = 1,900,000,000,000 ms.
        assertEquals(List.of(66612L + AT, AT * 1000), alarms.get(1));
    }

    @Test
    public void schedulingSetsAnAlarmAtItsTimeForEachNotification() {
        NotificationLifecycleListener notifications = NotificationLifecycleListener.getInstance();
        long before = System.currentTimeMillis();
        scheduleTwo(notifications);

        assertTheTwoAlarms(before, System.currentTimeMillis());
        assertTrue(notifications.isLocalNotificationRegistered(12));
        assertTrue(notifications.isLocalNotificationRegistered(7));
        assertFalse(notifications.isLocalNotificationRegistered(5));
    }

    @Test
    public void firedAlarmShowsTheNotificationAndIsRemoved() {
        NotificationLifecycleListener notifications = NotificationLifecycleListener.getInstance();
        scheduleTwo(notifications);
        Intent fired = null;
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            // Finds id 12's alarm by its request code and delivers its saved intent to the
            // receiver, as the alarm would.
            if (shadowOf(alarm.operation).getRequestCode() == 66612L + AT) {
                fired = shadowOf(alarm.operation).getSavedIntent();
            }
        }

        new LocalNotificationReceiver().onReceive(activity, fired);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing shows notification id 12 with its title, text and number, unregisters it, and
        // removes only its alarm.
        Notification shown = shadowOf(manager).getNotification(12);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.number);
        assertFalse(notifications.isLocalNotificationRegistered(12));
        assertEquals(1, scheduled().size());
    }

    @Test
    public void cancellingRemovesTheAlarmsOfRegisteredNotificationsOnly() {
        NotificationLifecycleListener notifications = NotificationLifecycleListener.getInstance();
        scheduleTwo(notifications);

        // The second cancel returns false because id 12 is no longer registered.
        assertTrue(notifications.cancelLocalNotification(12));
        assertFalse(notifications.cancelLocalNotification(12));
        assertEquals(1, scheduled().size());
        notifications.cancelAllLocalNotifications();
        assertTrue(scheduled().isEmpty());
        assertFalse(notifications.isLocalNotificationRegistered(7));
    }

    @Test
    public void savedNotificationsAreSetAgainOnRescheduleAndAfterBoot() {
        long before = System.currentTimeMillis();
        scheduleTwo(NotificationLifecycleListener.getInstance());
        // Destroy saves the notifications; cancelling all afterwards clears the alarms but not
        // what was saved.
        controller.pause().stop().destroy();
        NotificationLifecycleListener.getInstance().cancelAllLocalNotifications();

        // Dropping the instance makes the next getInstance build a new listener, which rebuilds
        // the alarms from the saved data.
        NotificationLifecycleListener.sInstance = null;
        NotificationLifecycleListener.getInstance().rescheduleNotifications();
        assertTheTwoAlarms(before, System.currentTimeMillis());

        NotificationLifecycleListener.getInstance().cancelAllLocalNotifications();
        NotificationLifecycleListener.sInstance = null;
        // A boot broadcast limited to this package; idle delivers it, and the alarms come back
        // from the saved data.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        idle();
        assertTheTwoAlarms(before, System.currentTimeMillis());
    }
}
