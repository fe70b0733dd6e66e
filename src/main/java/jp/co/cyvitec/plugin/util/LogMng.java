/*
 * Wraps android.util.Log with static info, debug, error and warn methods that share one static
 * debug flag. While the flag is off, debug messages are dropped and tags carry no class name.
 * While it is on, each tag gets the calling class's simple name, found by walking a new stack
 * trace. Every method turns a null message into "[null]".
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

public class LogMng {
	/**
	 * Stack depth of the public log method above the tag helpers; each helper adds one, so the
	 * final index lands on that method's caller.
	 */
	final private static	int		BASE_STACK_NUM	= 1;
	private static boolean mDebug = false;

	public static	void debug() { debug(true); }
	public static	void undebug() { debug(false); }
	public static	void debug(boolean b){ mDebug = b; }

	public static boolean isDebug() { return mDebug; }

	/* Write log methods */
	public static void logInfo(String msg) {
		msg = safeNullString(msg);
		Log.i(getTagName(BASE_STACK_NUM), msg);
	}

	/**
	 * stackPos is prepended to the tag as given: "Net:" plus caller "Foo" gives "Net:Foo" in debug
	 * mode, or just "Net:" otherwise.
	 */
	public static void logInfo(String msg, String stackPos) {
		msg = safeNullString(msg);
		Log.i(getTagName(BASE_STACK_NUM, stackPos), msg);
	}

	public static void logDebug(String msg) {
		if (!mDebug) {
			return;
		}
		msg = safeNullString(msg);
		Log.d(getTagName(BASE_STACK_NUM), msg);
	}
	
	public static void logDebug(String msg, String stackPos) {
		if (!mDebug) {
			return;
		}
		msg = safeNullString(msg);
		Log.d(getTagName(BASE_STACK_NUM,stackPos), msg);
	}

	public static void logError(String msg) {
		msg = safeNullString(msg);
		Log.e(getTagName(BASE_STACK_NUM), msg);
	}

	public static void logError(String msg, String stackPos) {
		msg = safeNullString(msg);
		Log.e(getTagName(BASE_STACK_NUM, stackPos), msg);
	}

	public static void logWarn(String msg) {
		msg = safeNullString(msg);
		Log.w(getTagName(BASE_STACK_NUM), msg);
	}

	public static void logWarn(String msg, String stackPos) {
		msg = safeNullString(msg);
		Log.w(getTagName(BASE_STACK_NUM, stackPos), msg);
	}

	/* Private methods */
	private static String getTagName(int baseStack) {
		return getTagName(baseStack + 1, "");
	}
	private static String getTagName(int baseStack, String str) {
		String className = getDebugClassName(baseStack + 1);
		return str + className;
	}
	private static String getDebugClassName(int baseStack) {
		return mDebug ? getStackClassName(baseStack + 1) : "";
	}
	private static String getStackClassName(int baseStack) {
		return getStackClassName(baseStack + 1, false);
	}
	private static String getStackClassName(int baseStack, boolean fullname) {
		String className = "";

		try {
			StackTraceElement st[] = (new Exception()).getStackTrace();
			// Trace from logInfo(msg): the index grows from 1 to 6, skipping both
			// getStackClassName frames, getDebugClassName, both getTagName frames and logInfo, so
			// st[6] is the caller.
			className = st[baseStack + 1].getClassName();

			if (!fullname) {
				String[] splittedClassNameList = className.split("\\.");
				className =
						splittedClassNameList[splittedClassNameList.length - 1];
			}
		} catch (Exception e) {
			e.printStackTrace();
			className = "";
		}

		return className;
	}

	private static String safeNullString(String str) {
		return str == null ? "[null]" : str;
	}
}
