package ua.fenromex.taxi.Common;

import android.text.TextUtils;
import android.util.Log;

public class Logs
{
	private static final String TAG = "myLogs";

	/**
	 * Every message is logged at verbose level, prefixed with the caller's class, method and line.
	 */
	public static void m(String message)
	{
		Log.v(TAG, getLocation() + message);
	}

	/**
	 * Returns the simple name of the caller class, its method and line number. Example: [MyClass:method:45]: {message}
	 */
	private static String getLocation() {
		final String className = Logs.class.getName();
		final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		boolean found = false;
		// Frames are skipped until the first Logs frame. The first later frame from a different
		// class is the caller. Classes nested in Logs also match the prefix and are skipped.
		for (int i = 0; i < traces.length; i++) {
			StackTraceElement trace = traces[i];
			try {
				if (found) {
					if (!trace.getClassName().startsWith(className)) {
						Class<?> clazz = Class.forName(trace.getClassName());
						return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
					}
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
					continue;
				}
			} catch (ClassNotFoundException e) {
			}
		}

		return "[]: ";
	}
	/**
	 * Returns the simple name of the class. If this is an anonymous inner class then
	 * go up through its enclosing classes until we find a non-anonymous class.
	 */
	private static String getClassName(Class<?> clazz) {

		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}
			// Anonymous classes have an empty simple name, so the enclosing class is named
			// instead.
			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}
}
