/*
 * Performs one blocking HTTP exchange per call and turns every outcome into an Intent instead of
 * throwing. All three verb methods go through send, which checks connectivity, builds the URL from
 * the system property or the default base plus the caller's path, writes an optional entity body,
 * and reads the response or error stream into a UTF-8 string. The lazily created single instance
 * keeps only an application context, so the registration chains can share it.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.prinolix.watch.api.utilities.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.StringEntity;

/**
 * Sends the registration requests at once, on the caller's thread, and hands back the answer as an
 * Intent with the caller's action, the HTTP status (999 without network or server) and the body.
 */
public class HttpQueue {

	private final static String TAG = HttpQueue.class.getSimpleName();

	/**
	 * Extra keys that the registration chains read back with getIntExtra and getStringExtra.
	 */
	public static final String EXTRA_HTTP_STATUS_CODE = "com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE";
	public static final String EXTRA_HTTP_JSON = "com.connectedevice.httpQueue.extra.HTTP_JSON";
	/**
	 * Also reported for any IOException during the exchange, so callers cannot tell a dead server
	 * from a missing network.
	 */
	public static final int STATUS_NO_NETWORK = 999;

	/** System property with the server's base URL, e.g. http://127.0.0.1:8080 */
	public static final String BASE_URL_PROPERTY = "prinolix.registration.url";
	/**
	 * Used only when the system property is unset. The property is read on every request, so
	 * changing it affects the next call.
	 */
	private static final String DEFAULT_BASE_URL = BuildConfig.MNUBO_BASE_URL + 443;
	/**
	 * Applied separately to connecting and to each read, so one call can block for 30 s to connect
	 * and again on every read.
	 */
	private static final int TIMEOUT_MS = 30000;

	private static HttpQueue sHttpQueue = null;

	private Context mContext;

	private HttpQueue(Context context) {
		mContext = context;
	}

	/**
	 * The application context of the first caller is kept. Contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized HttpQueue getInstance(Context context) {
		if (sHttpQueue == null)
			sHttpQueue = new HttpQueue(context.getApplicationContext());
		return sHttpQueue;
	}

	public Intent sendHttpGet(String urlAppend, String action) {
		return send("GET", urlAppend, null, action);
	}

	// The callers catch UnsupportedEncodingException, which the platform's own StringEntity threw.
	public Intent sendHttpPost(String urlAppend, StringEntity entity, String action) throws UnsupportedEncodingException {
		return send("POST", urlAppend, entity, action);
	}

	public Intent sendHttpPut(String urlAppend, StringEntity entity, String action) throws UnsupportedEncodingException {
		return send("PUT", urlAppend, entity, action);
	}

	private Intent send(String method, String urlAppend, StringEntity entity, String action) {
		// These defaults are returned unchanged when no connected network exists: status 999 with
		// an empty body.
		int status = STATUS_NO_NETWORK;
		String json = "";

		// getActiveNetworkInfo returns null when no network is active, which is why null is
		// checked before isConnected.
		NetworkInfo netInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + urlAppend).openConnection();
				connection.setRequestMethod(method);
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// Only POST and PUT pass an entity. Headers and setDoOutput must be set before
				// getOutputStream, because the request is committed once the output stream opens.
				if (entity != null) {
					connection.setDoOutput(true);
					if (entity.getContentType() != null)
						connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					if (entity.getContentEncoding() != null)
						connection.setRequestProperty("Content-Encoding", entity.getContentEncoding().getValue());
					OutputStream out = connection.getOutputStream();
					entity.writeTo(out);
					out.close();
				}
				status = connection.getResponseCode();
				// For 4xx and 5xx, getInputStream throws, so the error stream is read instead.
				// That stream can be null, which leaves the body "".
				InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
				if (in != null) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; )
						body.write(buffer, 0, n);
					in.close();
					// json is assigned only after the whole body is read, so a read failure leaves
					// it "".
					json = body.toString("UTF-8");
				}
			} catch (IOException e) {
				Log.w(TAG, method + " " + urlAppend + " failed: " + e);
				status = STATUS_NO_NETWORK;
			} finally {
				// Runs on success and failure alike, releasing the connection whatever happened.
				if (connection != null)
					connection.disconnect();
			}
		}
		Log.d(TAG, String.format("%s %s -> %d", method, urlAppend, status));

		// An Intent is built even without a network, so the caller always gets its own action back
		// to dispatch on.
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_HTTP_STATUS_CODE, status);
		intent.putExtra(EXTRA_HTTP_JSON, json);
		return intent;
	}
}
