package com.genusys.commonlib;

import android.content.SharedPreferences;

/**
 * The app's shared preferences and notification ids; AppHelper sets prefs and editor each time
 * one is made.
 */
public class CommonUtils {
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static int callNotificationId = 1;
	public static int missedCallNotificationId = 2;
}
