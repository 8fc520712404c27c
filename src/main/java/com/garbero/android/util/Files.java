package com.garbero.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class Files {

	private Files() { }

	/**
	 * @return the lines of the file, empty ones included, or null if it cannot be read
	 */
	public static String[] readLines(File file) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					lines.add(line);
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			return null;
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * @param maxSize the most characters read, 0 for no limit
	 * @return the text of the file, or null if it cannot be read
	 */
	public static String readFile(File file, long maxSize) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStreamReader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				char[] buf = new char[4096];
				for (int n = r.read(buf); n > 0 && (maxSize <= 0 || sb.length() < maxSize); n = r.read(buf)) {
					sb.append(buf, 0, n);
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			return null;
		}
		return maxSize > 0 && sb.length() > maxSize ? sb.substring(0, (int) maxSize) : sb.toString();
	}

	/**
	 * @return the extension with its dot, such as ".png", or "" if the name has none
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}
}
