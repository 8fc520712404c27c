/*
 * Drives the user-account chain synchronously. register parses the payload and sends the existence
 * GET, and processResponse handles each returned Intent by its action and status, recursing into
 * the follow-up request. The parsed JSON and the encoded path are set in register before any
 * request and reused by later steps. Each call to register reaches finish exactly once, which may
 * write the registered state to preferences, broadcasts the boolean result, and starts
 * RegManagerService with the entry id and result code.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one user entry as a chain, like PhoneRegistration: a GET checks whether the user exists, a
 * 404 leads to a POST that creates it and a 200 to a PUT of the current profile. The result is
 * broadcast as RegManager's ACTION_USER_REGISTERED, and the entry ends with ENTRY_FINISHED.
 */
public class UserRegistration {

	private final static String TAG = UserRegistration.class.getSimpleName();

	/**
	 * These act as step tags on the Intents that HttpQueue returns. They are only compared in
	 * processResponse.
	 */
	private static final String ACTION_CHECK_IF_EXIST_RSP = "com.connectedevice.UserReg.action.CHECK_IF_EXIST_RSP";
	private static final String ACTION_CREATE_USER_RSP = "com.connectedevice.UserReg.action.CREATE_USER_RSP";
	private static final String ACTION_UPDATE_USER_RSP = "com.connectedevice.UserReg.action.UPDATE_USER_RSP";

	private Context mContext;
	private long mEntryId;
	private JSONObject mRegUserJson;
	private String mUserPath;

	/**
	 * Nothing is sent until register is called.
	 */
	public UserRegistration(Context context, long entryId) {
		mContext = context;
		mEntryId = entryId;
	}

	/**
	 * A payload that does not parse ends the entry as failed.
	 */
	public void register(String regUserString) {
		try {
			// A null payload becomes "", which JSONObject rejects, so null also ends the entry as
			// RESULT_OTHER_ERROR.
			mRegUserJson = new JSONObject(regUserString != null ? regUserString : "");
		} catch (JSONException e) {
			e.printStackTrace();
			finish(RegManagerService.RESULT_OTHER_ERROR);
			return;
		}
		// Uri.encode escapes reserved characters, so "a b@c" becomes "/objects/a%20b%40c". A
		// missing username yields "" and the path "/objects/".
		mUserPath = "/objects/" + Uri.encode(mRegUserJson.optString("username"));
		processResponse(HttpQueue.getInstance(mContext).sendHttpGet(mUserPath, ACTION_CHECK_IF_EXIST_RSP));
	}

	private void processResponse(Intent intent) {
		String action = intent.getAction();
		int status = intent.getIntExtra(HttpQueue.EXTRA_HTTP_STATUS_CODE, 0);
		// This is the failure code unless a success branch overrides it: 999 maps to the
		// no-network error, and any other status maps to the other error.
		int regResult = (status == HttpQueue.STATUS_NO_NETWORK) ? RegManagerService.RESULT_NO_NETWORK_ERROR : RegManagerService.RESULT_OTHER_ERROR;

		Log.d(TAG, String.format("action was %s, status %d", action, status));

		// Any other status of the GET, such as 500, falls through to finish with the default
		// failure code.
		if (ACTION_CHECK_IF_EXIST_RSP.equals(action) && (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NOT_FOUND)) {
			try {
				// The same full profile JSON, password included, is the body for both the create
				// and the update.
				StringEntity entity = new StringEntity(mRegUserJson.toString(), "UTF-8");
				entity.setContentEncoding("UTF-8");
				entity.setContentType("application/json");
				HttpQueue queue = HttpQueue.getInstance(mContext);
				// The follow-up response finishes the entry.
				if (status == HttpURLConnection.HTTP_OK)
					processResponse(queue.sendHttpPut(mUserPath, entity, ACTION_UPDATE_USER_RSP));
				else
					processResponse(queue.sendHttpPost("/objects", entity, ACTION_CREATE_USER_RSP));
				// Without this return the entry would finish twice, because the nested call has
				// already run finish.
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if ((ACTION_CREATE_USER_RSP.equals(action) && status == HttpURLConnection.HTTP_CREATED)
				|| (ACTION_UPDATE_USER_RSP.equals(action) && status == HttpURLConnection.HTTP_OK)) {
			// Only 201 to the POST or 200 to the PUT counts; a 200 answer to the POST still fails.
			regResult = RegManagerService.RESULT_OK;
		}
		finish(regResult);
	}

	private void finish(int regResult) {
		boolean success = (regResult == RegManagerService.RESULT_OK);
		if (success) {
			// The preference is written before the broadcast, so receivers reading it already see
			// the registered state.
			CDServicePreferences.getInstance(mContext).putInt(CDServicePreferences.PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
		}
		Intent registered = new Intent("com.prinolix.watch.api.registration.RegManager.UserRegistered");
		registered.putExtra("com.prinolix.watch.api.registration.RegManager.Result", success);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(registered);

		Intent i = new Intent(mContext, RegManagerService.class);
		i.setAction(RegManagerService.ACTION_ENTRY_FINISHED);
		i.putExtra(RegManagerService.EXTRA_ENTRY_ID, mEntryId);
		i.putExtra(RegManagerService.EXTRA_RESULT, regResult);
		// The delete flag is added only on failure.
		if (!success) {
			i.putExtra(RegManagerService.EXTRA_DELETE_ASSOCIATED_ENTRIES, true);
		}
		mContext.startService(i);
	}
}
