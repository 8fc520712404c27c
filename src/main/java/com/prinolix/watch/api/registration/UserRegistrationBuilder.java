/*
 * Serializes a CDUser into the JSON text that UserRegistration.register parses, with one fixed key
 * per getter. The birth date is converted through DevInfo.calendarToString to yyyy-MM-dd, and the
 * lifestyle through Util.getStringForLifestyle.
 */
package com.prinolix.watch.api.registration;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the user's account payload. Fields the user has not given (null) are left out.
 */
public class UserRegistrationBuilder {

	private CDUser mUser;

	public UserRegistrationBuilder(CDUser user) {
		mUser = user;
	}

	/**
	 * Returns null if a put throws JSONException.
	 */
	public String createJSON() {
		JSONObject userObject = new JSONObject();
		String json = null;
		try {
			// JSONObject.put with a null value removes the key instead of storing null, which is
			// how unset fields drop out.
			userObject.put("username", mUser.getUserName());
			userObject.put("password", mUser.getPassword());
			userObject.put("firstname", mUser.getFirst());
			userObject.put("lastname", mUser.getLast());
			userObject.put("date_of_birth", DevInfo.calendarToString(mUser.getDob()));
			userObject.put("phone_number", mUser.getPhoneNumber());
			userObject.put("gender", mUser.getGender());
			userObject.put("length_in_centimeter", mUser.getHeight());
			userObject.put("weight_in_grams", mUser.getWeight());
			userObject.put("lifestyle", Util.getStringForLifestyle(mUser.getLifestyle()));
			json = userObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A null result reaches UserRegistration.register as null and ends that entry as
		// RESULT_OTHER_ERROR.
		return json;
	}
}
