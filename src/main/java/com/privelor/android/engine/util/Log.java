package com.privelor.android.engine.util;

/**
 * Logging that goes through android.util.Log on Android (and under Robolectric), and falls back to
 * standard output on a plain JVM, such as the offline PrepModels tool, where android.util.Log
 * cannot run. The message is passed to String.format only when arguments are given.
 */
public final class Log {

	/** tag used when a call passes a null tag */
	public static String default_tag = "Engine";

	private static final int DEBUG = 0;
	private static final int WARN = 1;
	private static final int ERROR = 2;

	/** set once android.util.Log has failed; from then on everything goes to standard output */
	private static boolean use_stdout = false;

	private Log() {
	}

	public static void d(String tag, String message, Object... args) {
		log(DEBUG, tag, message, args);
	}

	public static void w(String tag, String message, Object... args) {
		log(WARN, tag, message, args);
	}

	public static void e(String tag, String message, Object... args) {
		log(ERROR, tag, message, args);
	}

	private static void log(int level, String tag, String message, Object[] args) {
		if (tag == null) {
			tag = default_tag;
		}
		if (args != null && args.length > 0) {
			message = String.format(message, args);
		}
		if (!use_stdout) {
			try {
				switch (level) {
				case DEBUG:
					android.util.Log.d(tag, message);
					break;
				case WARN:
					android.util.Log.w(tag, message);
					break;
				default:
					android.util.Log.e(tag, message);
					break;
				}
				return;
			} catch (LinkageError e) {
				// natives missing (UnsatisfiedLinkError), or no android.util.Log at all
				use_stdout = true;
			} catch (RuntimeException e) {
				// a stub android.jar throws "Stub!"
				use_stdout = true;
			}
		}
		System.out.println("DWE".charAt(level) + "/" + tag + ": " + message);
	}
}
