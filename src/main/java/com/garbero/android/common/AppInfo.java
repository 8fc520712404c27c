/*
 * Immutable holder of an application's name, version and API key.
 */
package com.garbero.android.common;

import com.garbero.android.variant.Version;

public final class AppInfo {
	private String name;
	private Version version;
	private String api_key;
	
	public String getName () {
		return this.name;
	}
	
	public Version getVersion() {
		return this.version;
	}
	
	public String getApiKey() {
		return this.api_key;
	}
	
	public AppInfo (String name, Version version, String api_key) {
		this.name = name;
		this.version = version;
		this.api_key = api_key;
	}
	
	public String getFullName() {
		String res = this.name;
		// The version name is appended after a space only when it is non-empty, so "App" with
		// "1.2" gives "App 1.2" and with "" gives "App".
		if (this.version.getName().length() > 0) res += " " + this.version.getName();
		return res;
	}
}
