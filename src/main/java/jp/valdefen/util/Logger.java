/*
 * A thin pass-through to android.util.Log at debug and error level.
 */
package jp.valdefen.util;

import android.util.Log;

/**
 * Log output.
 */
public class Logger {

	public static void dLog(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void eLog(String tag, String msg) {
		Log.e(tag, msg);
	}
}
