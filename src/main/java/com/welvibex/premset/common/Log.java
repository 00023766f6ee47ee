package com.welvibex.premset.common;

/**
 * The project's log front: hands on to android.util.Log. A class tag logs
 * under its simple name and, when the class is marked with
 * {@link LoggingEnabled}, only at that level and above.
 */
public final class Log {

	private Log() {
	}

	public static void v(Object tag, String msg) {
		log(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void d(Object tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void i(Object tag, String msg) {
		log(android.util.Log.INFO, tag, msg, null);
	}

	public static void w(Object tag, String msg) {
		log(android.util.Log.WARN, tag, msg, null);
	}

	public static void w(Object tag, String msg, Throwable tr) {
		log(android.util.Log.WARN, tag, msg, tr);
	}

	public static void e(Object tag, String msg) {
		log(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(Object tag, String msg, Throwable tr) {
		log(android.util.Log.ERROR, tag, msg, tr);
	}

	private static void log(int priority, Object tag, String msg, Throwable tr) {
		String name = String.valueOf(tag);
		if (tag instanceof Class) {
			Class<?> type = (Class<?>) tag;
			LoggingEnabled enabled = type.getAnnotation(LoggingEnabled.class);
			if (enabled != null && priority < enabled.level()) {
				return;
			}
			name = type.getSimpleName();
		}
		if (tr != null) {
			msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(priority, name, msg);
	}
}
