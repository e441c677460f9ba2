/*
 * Receives a pushed message's sender and data bundle and does nothing with either.
 */
package org.cocos2dx.cpp.notifications;

import android.os.Bundle;

public class GCMReceiverService
{
	public void onMessageReceived(String from, Bundle data) {
	}
}
