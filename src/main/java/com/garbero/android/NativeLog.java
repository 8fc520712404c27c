/*
 * Passes log lines and crash reports, received as plain strings with file, line and stack trace
 * text, to the current Garbero client; both methods do nothing while Garbero.getClient() returns
 * null.
 */
package com.garbero.android;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Common;

public class NativeLog {
	public static void nativeLog (String level, String file, int line, String func, String tag, String message, String stacktrace) {
		DebugInfo info = new DebugInfo(file, line, func, stacktrace);
		Client c = Garbero.getClient();
		
		if (c != null) {
			c.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, info);
		}
	}
	
	
	public static void nativeCrash (String tag, String message, String stacktrace) {
		DebugInfo info = DebugInfo.fromStacktrace(stacktrace);
		Client c = Garbero.getClient();
		if (c != null) {
			// Crashes are queued as PROBLEM issues through putIssue rather than as log entries.
			c.putIssue(Common.getCurrentTimestamp(), "PROBLEM", message, info);
		}
	}
}
