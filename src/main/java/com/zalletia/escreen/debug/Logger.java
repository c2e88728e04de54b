/*
 * Thin static wrappers over Android's Log under one tag; log and debug write at the same level.
 */
package com.zalletia.escreen.debug;

import android.util.Log;

/** The app's debug log. */
public class Logger {
	private static final String TAG = "eshare";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}
}
