/*
 * Static logException hook whose empty body records nothing.
 */
package org.cocos2dx.cpp.utils;

public class CrashlyticsUtils {
    public static void logException(Exception e) {
    }
}
