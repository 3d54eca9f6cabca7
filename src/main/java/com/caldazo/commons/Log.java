/*
 * Static pass-through to android.util.Log: d and e hand the tag, message and throwable on
 * unchanged, and the private constructor keeps the class from being instantiated.
 */
package com.caldazo.commons;

/**
 * Logging for the commons packages, handed on to android.util.Log.
 */
public final class Log {

	/** When true, CipherHttpClient dumps request and response bodies in hex. */
	public static boolean showBytes = false;

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		android.util.Log.e(tag, msg, throwable);
	}
}
