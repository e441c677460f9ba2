/*
 * Holds one local notification's scheduling data, fixed at construction, together with a sorted
 * set of the integer alarm request codes scheduled for it. The set is handed out as is, so callers
 * add through addNotificationID and remove straight from getAlarmIDs; both recreate the set if it
 * is null.
 */
package org.cocos2dx.cpp.notifications.models;

import java.util.Set;
import java.util.TreeSet;

	public class LocalNotificationModel {
		
		/*
		 * Class used as model for local notifications components
		 */
		private long id;
		private long timestamp;
		private String title;
		private String body;
		private String soundName;
		private int badgeNumber;
		private boolean isDelta;
		/**
		 * A TreeSet keeps the codes ordered and collapses a repeated code into one entry, so
		 * rescheduling the same alarm does not grow it.
		 */
		private Set<Integer> mAlarmNotificationID = new TreeSet<Integer>();

		public LocalNotificationModel(long id, long timestamp, String title, String body, String soundName,
				int badgeNumber, boolean isDelta) {
			super();
			this.id = id;
			this.timestamp = timestamp;
			this.title = title;
			this.body = body;
			this.soundName = soundName;
			this.badgeNumber = badgeNumber;
			this.isDelta = isDelta;
		}

		public boolean isDelta() {
			return isDelta;
		}

		public long getId() {
			return id;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}

		public String getSoundName() {
			return soundName;
		}

		public int getBadgeNumber() {
			return badgeNumber;
		}

		/*
		 * Tracks the alarm IDs that belong to this notification
		 */
		public void addNotificationID(Integer alarmID)
		{
			checkIfAlarmIDsAreInitialized();
			this.mAlarmNotificationID.add(alarmID);
		}
		
		/**
		 * Changes made to the returned set change this model.
		 */
		public Set<Integer> getAlarmIDs()
		{
			checkIfAlarmIDsAreInitialized();
			return mAlarmNotificationID;
		}
		
		public void clearAlarmIDs()
		{
			// Tolerates a null set without recreating it.
			if (mAlarmNotificationID == null) 
			{
				return;
			}
			mAlarmNotificationID.clear();
		}
		
		private void checkIfAlarmIDsAreInitialized()
		{
			if (mAlarmNotificationID == null)
			{
				mAlarmNotificationID = new TreeSet<Integer>();
			}
		}
	}
