/*
 * Wraps each android.util.Log call behind one check of the client configuration.
 */
package com.garbero.android.util;

import android.util.Log;

import com.garbero.android.logic.ClientConfig;

/**
 * The library's own logging; it reaches logcat only while client logging is enabled.
 */
public final class LibLog {

	private LibLog() { }

	/**
	 * Read on every call, so switching logging on or off takes effect at once; messages sent while
	 * it is off are dropped, not kept.
	 */
	private static boolean on() {
		return ClientConfig.get().isClientLoggingEnabled();
	}

	public static void v(String tag, String msg) { if (on()) Log.v(tag, msg); }

	public static void d(String tag, String msg) { if (on()) Log.d(tag, msg); }

	public static void d(String tag, String msg, Throwable t) { if (on()) Log.d(tag, msg, t); }

	public static void i(String tag, String msg) { if (on()) Log.i(tag, msg); }

	public static void w(String tag, String msg) { if (on()) Log.w(tag, msg); }

	public static void e(String tag, String msg) { if (on()) Log.e(tag, msg); }

	public static void e(String tag, String msg, Throwable t) { if (on()) Log.e(tag, msg, t); }
}
