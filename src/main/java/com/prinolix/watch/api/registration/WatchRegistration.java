/*
 * Drives the watch chain synchronously, in the same shape as UserRegistration. register sets the
 * parsed payload and the device path, send wraps a JSON body and picks POST or PUT, and
 * processResponse recurses through the replies until finish runs once per register call. Unlike
 * the user chain, finish neither writes preferences nor broadcasts. It only starts
 * RegManagerService with the entry id and result code.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one watch entry as a chain, like PhoneRegistration, keyed by the payload's device id: a
 * GET checks whether the watch exists, a 404 leads to a POST that creates it and a 200 to a PUT of
 * the owner if the server's differs. The entry ends with ENTRY_FINISHED.
 */
public class WatchRegistration {

	private final static String TAG = WatchRegistration.class.getSimpleName();

	/**
	 * Step tags compared in processResponse to tell which request a reply answers.
	 */
	private static final String ACTION_CHECK_IF_EXIST_RSP = "com.connectedevice.WatchReg.action.CHECK_IF_EXIST_RSP";
	private static final String ACTION_CREATE_WATCH_RSP = "com.connectedevice.WatchReg.action.CREATE_WATCH_RSP";
	private static final String ACTION_UPDATE_WATCH_RSP = "com.connectedevice.WatchReg.action.UPDATE_WATCH_RSP";

	private Context mContext;
	private long mEntryId;
	private JSONObject mRegWatchJson;
	private String mWatchPath;

	public WatchRegistration(Context context, long entryId) {
		mContext = context;
		mEntryId = entryId;
	}

	/**
	 * A payload that does not parse ends the entry as failed.
	 */
	public void register(String regWatchString) {
		try {
			mRegWatchJson = new JSONObject(regWatchString != null ? regWatchString : "");
		} catch (JSONException e) {
			e.printStackTrace();
			finish(RegManagerService.RESULT_OTHER_ERROR);
			return;
		}
		// The device id is inserted as returned, without encoding. The idtype query makes the GET
		// and the later PUT address the watch by device id.
		mWatchPath = "/objects/" + WatchRegistrationBuilder.getDeviceId(mRegWatchJson) + "?idtype=deviceid&clientid=CLIENT_ID_PLACEHOLDER";
		processResponse(HttpQueue.getInstance(mContext).sendHttpGet(mWatchPath, ACTION_CHECK_IF_EXIST_RSP));
	}

	/**
	 * create true posts the payload to the collection with updateifexists=0, and false puts it to
	 * the watch path. The StringEntity constructor is what can throw UnsupportedEncodingException.
	 */
	private Intent send(JSONObject json, boolean create, String action) throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentEncoding("UTF-8");
		entity.setContentType("application/json");
		HttpQueue queue = HttpQueue.getInstance(mContext);
		return create ? queue.sendHttpPost("/objects?clientid=CLIENT_ID_PLACEHOLDER&updateifexists=0", entity, action)
				: queue.sendHttpPut(mWatchPath, entity, action);
	}

	private void processResponse(Intent intent) {
		String action = intent.getAction();
		int status = intent.getIntExtra(HttpQueue.EXTRA_HTTP_STATUS_CODE, 0);
		int regResult = (status == HttpQueue.STATUS_NO_NETWORK) ? RegManagerService.RESULT_NO_NETWORK_ERROR : RegManagerService.RESULT_OTHER_ERROR;

		Log.d(TAG, String.format("action was %s, status %d", action, status));

		try {
			// 404 means the watch is unknown, so the full payload is posted. The nested call
			// finishes the entry.
			if (ACTION_CHECK_IF_EXIST_RSP.equals(action) && status == HttpURLConnection.HTTP_NOT_FOUND) {
				// The follow-up responses finish the entry.
				processResponse(send(mRegWatchJson, true, ACTION_CREATE_WATCH_RSP));
				return;
			} else if (ACTION_CHECK_IF_EXIST_RSP.equals(action) && status == HttpURLConnection.HTTP_OK) {
				// Compares the owner in the local payload with the owner in the server's body.
				// Local "bob" against server "bob" succeeds without a request, while server
				// "alice" leads to a PUT of {"owner":"bob"}.
				String owner = WatchRegistrationBuilder.getOwner(mRegWatchJson);
				// An empty or non-JSON body throws JSONException, caught below, and ends the entry
				// as RESULT_OTHER_ERROR, since the status was 200.
				JSONObject serverWatch = new JSONObject(intent.getStringExtra(HttpQueue.EXTRA_HTTP_JSON));
				if (owner.equals(WatchRegistrationBuilder.getOwner(serverWatch))) {
					regResult = RegManagerService.RESULT_OK;
				} else {
					// The PUT body carries only the owner field.
					processResponse(send(new JSONObject().put("owner", owner), false, ACTION_UPDATE_WATCH_RSP));
					return;
				}
			} else if ((ACTION_CREATE_WATCH_RSP.equals(action) && status == HttpURLConnection.HTTP_CREATED)
					|| (ACTION_UPDATE_WATCH_RSP.equals(action) && status == HttpURLConnection.HTTP_OK)) {
				regResult = RegManagerService.RESULT_OK;
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		finish(regResult);
	}

	private void finish(int regResult) {
		Intent i = new Intent(mContext, RegManagerService.class);
		i.setAction(RegManagerService.ACTION_ENTRY_FINISHED);
		i.putExtra(RegManagerService.EXTRA_ENTRY_ID, mEntryId);
		i.putExtra(RegManagerService.EXTRA_RESULT, regResult);
		// The delete flag is added only on failure, as in UserRegistration.
		if (regResult != RegManagerService.RESULT_OK) {
			i.putExtra(RegManagerService.EXTRA_DELETE_ASSOCIATED_ENTRIES, true);
		}
		mContext.startService(i);
	}
}
