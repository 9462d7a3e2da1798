package com.cylevel.enhance.utils;

import android.util.Log;

/**
 * Logging front for the app; writes to logcat.
 */
public class Logger {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
