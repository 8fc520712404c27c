package com.garbero.android.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeValue extends TreeItem {

	private static final long serialVersionUID = 1L;

	Object value;

	public TreeValue(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Strings are quoted, numbers and booleans written as they are, JSON arrays and objects as
	 * their text; null, NaN and infinities become null.
	 */
	@Override
	String valueJSON(boolean minified) {
		if (value == null || value == JSONObject.NULL) return "null";
		if (value instanceof Number) {
			try {
				return JSONObject.numberToString((Number) value);
			} catch (JSONException e) {
				return "null";
			}
		}
		if (value instanceof String) return JSONObject.quote((String) value);
		return value instanceof Boolean || value instanceof JSONArray || value instanceof JSONObject
				? value.toString() : JSONObject.quote(value.toString());
	}
}
