/*
 * Registers or updates the phone's record on a server for one queue entry and reports the result
 * to RegManagerService. register parses the phone JSON and sends a GET for the record keyed by the
 * stored device address. Each HttpQueue call returns a response Intent that goes straight into
 * processResponse, which branches on its action. A 404 leads to a POST that creates the record,
 * and a 200 leads to a comparison that may send a PUT. The chain runs as nested calls in the order
 * GET, then an optional POST or PUT, and the last response starts RegManagerService with
 * ENTRY_FINISHED.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistration {
	
	private final static String TAG = PhoneRegistration.class.getSimpleName();
	
	// Response actions
    private static final String ACTION_CHECK_IF_EXIST_RSP =
            "com.connectedevice.PhoneReg.action.CHECK_IF_EXIST_RSP";
    private static final String ACTION_CREATE_PHONE_RSP =
            "com.connectedevice.PhoneReg.action.CREATE_PHONE_RSP";
    private static final String ACTION_UPDATE_PHONE_RSP =
            "com.connectedevice.PhoneReg.action.UPDATE_PHONE_RSP";

	
	private Context mContext;
	/**
	 * Sent back in ENTRY_FINISHED so RegManagerService can match the result to its entry.
	 */
	private long mEntryId;
	
	/**
	 * Set by register, and createPhone posts it unchanged.
	 */
	private JSONObject mRegPhoneJson;
	
	
	public PhoneRegistration(Context context,  long entryId) {
		
		mContext = context;
		mEntryId = entryId;
	}
	
	
	public void register(String regPhoneString) {
		
		try {
			// On malformed input only a stack trace is printed: no request is sent and no
			// ENTRY_FINISHED is started.
			mRegPhoneJson = new JSONObject(regPhoneString);
			Log.d(TAG, mRegPhoneJson.toString());
			
			checkIfExistsOnServer();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void checkIfExistsOnServer() {
		
		createHTTPGETRequest(ACTION_CHECK_IF_EXIST_RSP);
		
	}
	
	private void createPhone() {
		
		// Register phone on server
		String createIfExists = "0";
		
		createHTTPPOSTRequest(mRegPhoneJson, createIfExists, ACTION_CREATE_PHONE_RSP);
	}
	
	
	/**
	 * Returns true only when a PUT was sent, because its response then finishes the entry. False
	 * means no update was needed.
	 */
	private boolean updatePhone(JSONObject deviceObj)
	{
		boolean shouldUpdatePhone = false;
		
		Log.d(TAG, "RSP: " + deviceObj.toString());
		
		JSONObject updatePhoneJSON = PhoneRegistrationBuilder.updatePhone(mContext, deviceObj);
		
		if(updatePhoneJSON != null) {
			
			shouldUpdatePhone = true;
			
			Log.d(TAG, updatePhoneJSON.toString());
			
			// Update phone on server
			createHTTPPUTRequest(updatePhoneJSON, ACTION_UPDATE_PHONE_RSP);
		}
		
		return shouldUpdatePhone;
	}
	
	
	private void createHTTPGETRequest(String action) {
		
		String deviceAddress = CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS);
		
		StringBuilder URLAppend = new StringBuilder("/objects/" + deviceAddress);
        URLAppend.append("?idtype=deviceid");
        URLAppend.append("&clientid=");
        URLAppend.append("CLIENT_ID_PLACEHOLDER");
        
        // The returned Intent holds the response and is handled before this method returns, so any
        // follow-up request runs inside this call.
        Intent intent = HttpQueue.getInstance(mContext).sendHttpGet(URLAppend.toString(), action);

        processResponse(intent);
	}
	
	private void createHTTPPOSTRequest(JSONObject json, String createIfExists, String action) {
		
		StringBuilder URLAppend = new StringBuilder("/objects");
        URLAppend.append("?clientid=");
        URLAppend.append("CLIENT_ID_PLACEHOLDER");
        URLAppend.append("&updateifexists=" + createIfExists);
        
        try {
        	
    		// The body is sent as UTF-8 JSON; if the charset is rejected only a stack trace is
    		// printed and no response is processed.
    		StringEntity entity = new StringEntity(json.toString(),"UTF-8");


    		entity.setContentEncoding("UTF-8");
    		entity.setContentType("application/json");

    		Intent intent = HttpQueue.getInstance(mContext).sendHttpPost(URLAppend.toString(), entity, action);

			processResponse(intent);
			
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
        
	}
	
	private void createHTTPPUTRequest(JSONObject json, String action) {
		
		StringBuilder URLAppend = new StringBuilder("/objects/");
		URLAppend.append(CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
        URLAppend.append("?idtype=deviceid");
        URLAppend.append("&clientid=");
        URLAppend.append("CLIENT_ID_PLACEHOLDER");
        
        try {
        	
    		StringEntity entity = new StringEntity(json.toString(),"UTF-8");

    		entity.setContentEncoding("UTF-8");
    		entity.setContentType("application/json");

    		Intent intent = HttpQueue.getInstance(mContext).sendHttpPut(URLAppend.toString(), entity, action);

			processResponse(intent);
			
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
        
        
	}
	
	private void processResponse(Intent intent)
	{
		boolean success = false;
		
		// Stays OTHER_ERROR unless the no-network check or one of the success branches below
		// changes it.
		int regResult = RegManagerService.RESULT_OTHER_ERROR;
		
		String action = intent.getAction();
		
		int httpStatus = intent.getExtras().getInt("com.connectedevice.httpQueue.extra.HTTP_STATUS_CODE");
		
		Log.d(TAG, String.format("action was %s", action));
	
		// No network is a failure for every action and still falls through to ENTRY_FINISHED below.
		if (httpStatus == HttpQueue.STATUS_NO_NETWORK) {
		
			regResult = RegManagerService.RESULT_NO_NETWORK_ERROR;
		}
		
		if (ACTION_CHECK_IF_EXIST_RSP.equals(action)) {
			
			String jsonString = intent.getExtras().getString("com.connectedevice.httpQueue.extra.HTTP_JSON");

			// Other statuses leave the switch with a failure result; for example, a 500 gives
			// RESULT_OTHER_ERROR and asks for associated entries to be deleted.
			switch (httpStatus) {
			case HttpURLConnection.HTTP_OK:
			
				try {
					
					JSONObject jObject = new JSONObject(jsonString);
					
					if(!updatePhone(jObject)) {
						
						// nothing to update
						success = true;
						
						regResult = RegManagerService.RESULT_OK;
					} else {
						
						// the update response finishes the entry
						return;
					}
					
				} catch (JSONException e) {
										
					// A response body that cannot be parsed counts as a failure.
					e.printStackTrace();
				}
				
				break;
				
			case HttpURLConnection.HTTP_NOT_FOUND:
				
				createPhone();  // register phone
				
				// Returns so that only the create response's own processResponse call finishes the
				// entry; otherwise ENTRY_FINISHED would be started twice.
				return;				
			}
			
			
		} else if(ACTION_CREATE_PHONE_RSP.equals(action)) {
			
			// Only 201 counts as success here; a 200 from the create call is treated as a failure.
			if (httpStatus == HttpURLConnection.HTTP_CREATED) {
				
				Log.v(TAG, "phone created successfully");
								
				success = true;
				
				regResult = RegManagerService.RESULT_OK;
			}
			
		} else if (ACTION_UPDATE_PHONE_RSP.equals(action)) {
					
				
			if (httpStatus == HttpURLConnection.HTTP_OK) {
				
				Log.v(TAG, "phone updated successfully");
								
				success = true;								
				
				regResult = RegManagerService.RESULT_OK;
			}
		}
				
		Intent i = new Intent(mContext, RegManagerService.class);
		
		i.setAction("com.connectedevice.RegManagerService.action.ENTRY_FINISHED");
		i.putExtra("com.connectedevice.RegManagerService.extra.ENTRY_ID", mEntryId);
		i.putExtra("com.connectedevice.RegManagerService.extra.RESULT", regResult);
		// Any failure also marks the entry's associated entries for deletion.
		if (success == false) {
			
			i.putExtra("com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES", true);
		}
		
		mContext.startService(i);

	}
	
}
