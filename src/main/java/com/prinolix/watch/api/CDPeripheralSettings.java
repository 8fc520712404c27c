/*
 * Holds a watch's time format, time source and timezone id, and converts them to and from a set of
 * "key/value" strings. The set constructor starts from defaults and lets each recognised entry
 * override one field, while getSet writes one entry per field, so the two round-trip. Setters
 * change fields after either constructor.
 */
package com.prinolix.watch.api;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

public class CDPeripheralSettings {

	private CDEnums.CDTimeFormat timeFormat;
	private CDEnums.CDTimeSource timeSource;
	private String timezoneId;

	public CDPeripheralSettings(CDEnums.CDTimeFormat timeFormat, CDEnums.CDTimeSource timeSource, String timezoneId) {

		this.timeFormat = timeFormat;
		this.timeSource = timeSource;
		this.timezoneId = timezoneId;

	}

	/**
	 * Defaults are STANDARD, NETWORK and the device's current timezone id; a null set keeps all
	 * three, and entries with an unknown key or value are skipped without error.
	 */
	public CDPeripheralSettings(Set<String> setting) {

		this.timeFormat = CDEnums.CDTimeFormat.STANDARD;
		this.timeSource = CDEnums.CDTimeSource.NETWORK;
		this.timezoneId = TimeZone.getDefault().getID();

		if (setting != null) {

			Iterator<String> iter = setting.iterator();
			String str;
			// Set iteration order is unspecified, so if two entries share a key, such as two
			// CDTimeFormat values, which one wins is not defined.
			while (iter.hasNext()) {

				str = iter.next();
				if (str.startsWith("CDTimeFormat/")) {
					// The leading slash keeps the checks apart:
					// "CDTimeFormat/MILITARY_INTERNATIONAL" ends with "_INTERNATIONAL", not
					// "/INTERNATIONAL", so only the last branch matches it.
					if (str.endsWith("/STANDARD")) {
						timeFormat = CDEnums.CDTimeFormat.STANDARD;
					} else if (str.endsWith("/MILITARY")) {
						timeFormat = CDEnums.CDTimeFormat.MILITARY;
					} else if (str.endsWith("/INTERNATIONAL")) {
						timeFormat = CDEnums.CDTimeFormat.INTERNATIONAL;
					} else if (str.endsWith("/MILITARY_INTERNATIONAL")) {
						timeFormat = CDEnums.CDTimeFormat.MILITARY_INTERNATIONAL;
					}

				} else if (str.startsWith("CDTimeSource/")) {
					if (str.endsWith("/NETWORK")) {
						timeSource = CDEnums.CDTimeSource.NETWORK;
					} else if (str.endsWith("/GMT")) {
						timeSource = CDEnums.CDTimeSource.GMT;
					}
				} else if (str.startsWith("timezoneId/")) {
					// 11 is the length of "timezoneId/"; for "timezoneId/Europe/Paris" the result
					// is "Europe/Paris", keeping inner slashes, and the id is not checked against
					// known zones.
					timezoneId = str.substring(11);
				}

			}

		}

	}

	public Set<String> getSet() {

		// A fresh HashSet is built on each call, so changing the returned set does not affect
		// these settings.
		Set<String> setting = new HashSet<String>();

		switch (timeFormat) {

		case STANDARD:
			setting.add("CDTimeFormat/STANDARD");
			break;
		case MILITARY:
			setting.add("CDTimeFormat/MILITARY");
			break;
		case INTERNATIONAL:
			setting.add("CDTimeFormat/INTERNATIONAL");
			break;
		case MILITARY_INTERNATIONAL:
			setting.add("CDTimeFormat/MILITARY_INTERNATIONAL");
			break;
		}

		switch (timeSource) {
		case NETWORK:
			setting.add("CDTimeSource/NETWORK");
			break;
		case GMT:
			setting.add("CDTimeSource/GMT");
			break;
		}
		
		// A null timezoneId writes no entry, and reading that set back fills in the device's
		// default timezone instead of null.
		if(timezoneId != null){
			setting.add("timezoneId/" + timezoneId);
		}

		return setting;
	}

	public CDEnums.CDTimeFormat getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(CDEnums.CDTimeFormat timeFormat) {
		this.timeFormat = timeFormat;
	}

	public CDEnums.CDTimeSource getTimeSource() {
		return timeSource;
	}

	public void setTimeSource(CDEnums.CDTimeSource timeSource) {
		this.timeSource = timeSource;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

}
