package org.cocos2dx.cpp.notifications;

public class NotificationRescheduleReceiver
{

}
