/*
 * Sends each message to logcat under one tag, at error level when the flag is set and at info
 * level otherwise.
 */
package com.alledex.util;

import android.util.Log;

/**
 * Writes login progress messages to the Android log, as errors when flagged.
 */
public class EventLogger {

	private static final String TAG = "EventLogger";

	public void log(String msg, boolean error) {
		if (error) {
			Log.e(TAG, msg);
		} else {
			Log.i(TAG, msg);
		}
	}
}
