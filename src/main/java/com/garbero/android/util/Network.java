package com.garbero.android.util;

import com.garbero.android.Garbero;
import com.garbero.android.variant.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON requests to the server set by Garbero.setServerURL, or else to Variant.serverUrl.
 */
public final class Network {

	private static final int TIMEOUT = 20000;

	private Network() { }

	/**
	 * @return the answer as a JSON object, or null if it is not one
	 * @throws IOException if the server cannot be reached
	 */
	public static JSONObject sendRequest(String target, String body) throws IOException {
		String base = Garbero.getServerURL() != null ? Garbero.getServerURL() : Variant.serverUrl;
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + target).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = c.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] buf = new byte[4096];
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						answer.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
			}
			return new JSONObject(answer.toString("UTF-8"));
		} catch (JSONException e) {
			return null;
		} finally {
			c.disconnect();
		}
	}
}
