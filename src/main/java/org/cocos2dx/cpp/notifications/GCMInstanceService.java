/*
 * Only declares an empty nested class whose instances carry no data.
 */
package org.cocos2dx.cpp.notifications;

public class GCMInstanceService
{
	public static class OnTokenRefreshedEvent {
	}
}
