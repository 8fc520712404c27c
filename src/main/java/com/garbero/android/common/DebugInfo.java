package com.garbero.android.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where a message comes from: file, line, function and an optional stack trace.
 */
public class DebugInfo {

	private final String file;
	private final int line;
	private final String function;
	private final String stacktrace;

	public DebugInfo(String file, int line, String function) {
		this(file, line, function, null);
	}

	public DebugInfo(String file, int line, String function, String stacktrace) {
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	/**
	 * @param stacktrace frames whose first one is the place to report; may be empty
	 */
	public static DebugInfo fromStacktrace(StackTraceElement[] stacktrace) {
		if (stacktrace.length == 0) {
			return new DebugInfo(null, 0, null, "");
		}
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : stacktrace) {
			sb.append("\tat ").append(ste).append('\n');
		}
		return at(stacktrace[0], sb.toString());
	}

	/**
	 * @param stacktrace a stack trace as text, as native code reports it
	 */
	public static DebugInfo fromStacktrace(String stacktrace) {
		return new DebugInfo(null, 0, null, stacktrace);
	}

	public static DebugInfo fromThrowable(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		StackTraceElement[] st = ex.getStackTrace();
		return st.length == 0 ? new DebugInfo(null, 0, null, sw.toString()) : at(st[0], sw.toString());
	}

	private static DebugInfo at(StackTraceElement ste, String stacktrace) {
		return new DebugInfo(ste.getFileName(), ste.getLineNumber(), ste.getClassName() + "." + ste.getMethodName(),
				stacktrace);
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getFunction() {
		return function;
	}

	public Tree toTree() {
		Tree t = new Tree();
		t.setValue("file", file);
		t.setValue("line", line);
		t.setValue("function", function);
		if (stacktrace != null) t.setValue("stacktrace", stacktrace);
		return t;
	}
}
