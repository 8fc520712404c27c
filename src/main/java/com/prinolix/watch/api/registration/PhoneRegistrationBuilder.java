/*
 * Builds the JSON used to register a phone on the server. createJSON puts together the full record
 * from preferences, the LocationService singleton and RegHelper, and returns it as a string. The
 * static updatePhone compares the server's record with local data and returns only the fields that
 * differ, or null when nothing needs to change, which PhoneRegistration takes to mean that no PUT
 * is sent. createJSON needs a LocationService to have been constructed first, because getLocation
 * reads it through getInstance.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.util.Log;

import com.prinolix.watch.api.domain.CDServicePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistrationBuilder {

	private final static String TAG = PhoneRegistrationBuilder.class.getSimpleName();
	private Context mContext;

	
	public PhoneRegistrationBuilder(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns null if any top-level put throws. A put with a null value removes the key, so a
	 * missing username leaves out "owner".
	 */
	public String createJSON() {
		
		JSONObject phoneObject = new JSONObject();
		
		String json = null;

		try {
			
			phoneObject.put("deviceid",
							CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));

			phoneObject.put("activate", "yes");

			phoneObject.put("model_name", "phone_v1");

			phoneObject.put("owner",
							CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.USERNAME));

			phoneObject.put("registration_date", RegHelper.getTimestamp());

			phoneObject.put("registration_location", getLocation());

			phoneObject.put("attributes", getAttributesArray());
			
			Log.d(TAG, phoneObject.toString());
			
			json = phoneObject.toString();

		} catch (JSONException e) {

			e.printStackTrace();			
		}
		
		return json;
		
	}
	
	/**
	 * Only the owner is compared. The result is {"owner": local} when the local username is set
	 * and the server record lacks or differs from it; for example, server "a" and local "b" give
	 * {"owner":"b"}. It is null when the username is null or matches, or when the JSON cannot be
	 * read.
	 */
	public static JSONObject updatePhone(Context context, JSONObject deviceObj) {
		
		JSONObject object = new JSONObject();
		
		boolean updateRequired = false;
		
		try {				
			String localOwner = CDServicePreferences.getInstance(context).getString(CDServicePreferences.PrefKey.USERNAME);
			
			if(localOwner != null) {

				if(!deviceObj.has("owner") || !localOwner.equals(deviceObj.getString("owner"))) {

					updateRequired = true;
					object.put("owner", localOwner);
				}
			}
			
			if(updateRequired == false) {
				
				object = null;
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
			
			object = null;
		}
			
		return object;
	}
	
	private JSONObject getLocation() {		
						
		JSONObject locationObject = new JSONObject();

		// Relies on a constructed LocationService; without one, getInstance returns null.
		LocationService locService = LocationService.getInstance();

		try {
			// Each getter returns null when there is no fix, and putting null removes the key, so
			// without a fix this object stays empty.
			locationObject.put("latitude", locService.getLatitude());
			locationObject.put("longitude", locService.getLongitude());
			locationObject.put("elevation", locService.getElevation());
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return locationObject;

	}
	
	/**
	 * Returns nine attribute objects in a fixed order, each with category, type, name and value
	 * fields. Each is built in its own try block, so an exception in one does not stop the others.
	 */
	private JSONArray getAttributesArray()
	{
		JSONObject attribute = new JSONObject();
		
		try {
			attribute.put("category", "object_type");
			attribute.put("type", "string");
			attribute.put("name", "type");
			attribute.put("value", "phone");
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		JSONObject bdAddr = new JSONObject();
		try {

			bdAddr.put("category", "identifier");
			bdAddr.put("type", "string");
			bdAddr.put("name", "bdaddr");
			// Putting null removes the key, so this attribute is sent without a "value" field.
			bdAddr.put("value", null);
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		JSONObject phoneID = new JSONObject();
		try {
			phoneID.put("category", "identifier");
			phoneID.put("type", "string");
			phoneID.put("name", "phone_id");
			// Same stored device address used as "deviceid" in createJSON and in the
			// PhoneRegistration request URLs.
			phoneID.put("value", CDServicePreferences.getInstance(mContext).getString(CDServicePreferences.PrefKey.PHONE_DEVICE_ADDRESS));
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
			
		JSONObject model = new JSONObject();
		try {
			model.put("category", "phone_data");
			model.put("type", "string");
			model.put("name", "model");
			model.put("value", RegHelper.getPhoneModel());
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
			
		JSONObject capacity = new JSONObject();
		try {
			capacity.put("category", "phone_data");
			capacity.put("type", "string");
			capacity.put("name", "capacity");
			capacity.put("value", RegHelper.getPhoneCapacity());			
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
			
		JSONObject software_version = new JSONObject();
		try {
			software_version.put("category", "phone_data");
			software_version.put("type", "string");
			software_version.put("name", "software_version");
			software_version.put("value", RegHelper.getAndroidVersion());
		
		} catch (JSONException e) {
			
			e.printStackTrace();			
		}
			
		JSONObject app_version = new JSONObject();
		try {
			app_version.put("category", "phone_data");
			app_version.put("type", "string");
			app_version.put("name", "app_version");
			app_version.put("value", RegHelper.getAppVersion(mContext));
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		JSONObject app_name = new JSONObject();
		try {
			app_name.put("category", "phone_data");
			app_name.put("type", "string");
			app_name.put("name", "app_name");
			app_name.put("value", RegHelper.getAppName(mContext));
			
		} catch (JSONException e) {
			
			e.printStackTrace();		
		}
			
		JSONObject bundle_id = new JSONObject();
		try {
			bundle_id.put("category", "phone_data");
			bundle_id.put("type", "string");
			bundle_id.put("name", "bundle_id");				
			bundle_id.put("value", RegHelper.getBundleId(mContext));
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		// The order of these puts is the order of the attributes array in the request body.
		JSONArray attributesArray = new JSONArray();
		
		attributesArray.put(attribute);
		attributesArray.put(bdAddr);
		attributesArray.put(phoneID);
		attributesArray.put(model);
		attributesArray.put(capacity);
		attributesArray.put(software_version);
		attributesArray.put(app_version);
		attributesArray.put(app_name);
		attributesArray.put(bundle_id);
		
		return attributesArray;
		
	}

	
}
