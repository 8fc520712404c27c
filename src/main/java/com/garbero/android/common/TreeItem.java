package com.garbero.android.common;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A named item of a Tree; its JSON is the fragment "name":value.
 */
public abstract class TreeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	protected TreeItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toJSON() {
		return JSONObject.quote(name) + ": " + valueJSON(false);
	}

	public String toMinifiedJSON() {
		return JSONObject.quote(name) + ":" + valueJSON(true);
	}

	abstract String valueJSON(boolean minified);
}
