package com.garbero.android.util;

public final class Strings {

	private Strings() { }

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the part of the address before '@', or the whole text without one
	 */
	public static String getNameFromEmail(String email) {
		int at = email.indexOf('@');
		return at < 0 ? email : email.substring(0, at);
	}
}
