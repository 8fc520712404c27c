/*
 * Holds the server's logging rules: whether messages may be recorded on an emulator or under a
 * debugger, the minimum level for LOG messages, and the set of enabled condition filter
 * categories. Instances built from JSON, a Tree or one boolean per category all go through init.
 * filterMessage applies these rules to outgoing message data, and the Parcelable methods copy the
 * state across a Parcel.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.Garbero;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilters implements Parcelable {

	public enum Filter {

		/**
		 * Each constant maps to the JSON key used in condition filter trees; Network's key is
		 * "networking", not its own name.
		 */
		Screen("screen"),Power("power"),Location("location"),Network("networking"),Telephony("telephony"),	System("system"),Custom("custom");

		private String jsonKey;

		public String getKey() {
			return this.jsonKey;
		}

		Filter (String jsonKey) {
			this.jsonKey = jsonKey;
		}

		/**
		 * Searches the constants one by one; a null key throws, while an unknown key returns null
		 * for the caller to skip.
		 */
		public static Filter fromKey(String jsonKey) {

			if (jsonKey == null) {
				throw new IllegalArgumentException("No key for condition filter provided.");
			}

			for (Filter f : Filter.values()) {
				if (f.getKey().equals(jsonKey)) {
					return f;
				}
			}

			return null;

		}

	}


	/**
	 * The no-argument constructor keeps these values: emulator logging allowed, no minimum level
	 * and no filter set, unlike getDefault.
	 */
	private boolean log_emulator = true;
	private String log_level = null;
	private Set<Filter> condition_filter;

	private static final boolean DEFAULT_LOG_EMULATOR = false;
	private static final String DEFAULT_LOG_LEVEL = "INFO";

	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";

	public static final String TAG = ConditionFilters.class.getSimpleName();

	public ConditionFilters() { }

	public ConditionFilters(Parcel src) {
		readFromParcel(src);
	}

	public ConditionFilters(boolean log_emulator, String log_level, Tree condition_filter) {
		init(log_emulator, log_level, condition_filter);
	}

	public ConditionFilters(boolean log_emulator, String log_level, boolean screen, boolean power, boolean location, boolean networking, boolean telephony, boolean system, boolean custom) {
		Tree f = new Tree();
		f.setValue("screen", screen);
		f.setValue("power", power);
		f.setValue("location", location);
		f.setValue("networking", networking);
		f.setValue("telephony", telephony);
		f.setValue("system", system);
		f.setValue("custom", custom);
		init(log_emulator, log_level, f);
	}

	public boolean canLogOnEmulatorOrDebugger() {
		return log_emulator;
	}

	public String getMinLogLevel() {
		return log_level;
	}

	public Set<Filter> getConditionFilter() {
		return condition_filter;
	}

	public static ConditionFilters fromJSONObject(JSONObject jsonConf) {

		ConditionFilters res = null;

		try {
			// All three keys are required; a missing or mistyped one throws JSONException and the
			// method returns null.
			boolean log_emulator = jsonConf.getBoolean("log_emulator");
			String log_level = jsonConf.getString("logging_level");
			Tree condition_filter = Tree.fromJSONObject(jsonConf.getJSONObject("condition_filter"));

			LibLog.v(TAG, "Conf: emulator=" + Boolean.toString(log_emulator) + ", level=" + log_level);
			LibLog.v(TAG, "Conf: condition_filter=" + condition_filter);

			res = new ConditionFilters(log_emulator, log_level, condition_filter);
		} catch (JSONException e) {
			// malformed configuration yields null
		}

		return res;
	}

	private void init (boolean log_emulator, String log_level, Tree condition_filter) {

		this.log_emulator = log_emulator;
		this.log_level = log_level;

		if (condition_filter != null) {

			// Only keys naming a known Filter whose value is Boolean true are added; unknown keys
			// are logged and skipped, and false or non-boolean values are ignored. With a null
			// tree the set stays null.
			this.condition_filter = new LinkedHashSet<Filter>();

			Map<String, Object> flat_filters = condition_filter.toFlat();
			for (Map.Entry<String, Object> e : flat_filters.entrySet()) {
				Filter f = Filter.fromKey(e.getKey());

				if (f == null) {
					LibLog.i(TAG, "Invalid key '"+e.getKey()+"' found in condition filter");
				} else {
					Object val = e.getValue();
					if (val instanceof Boolean && ((Boolean) val).booleanValue()) {
						this.condition_filter.add(f);
					}
				}
			}

		}
	}

	/**
	 * Defaults enable screen, location and networking, forbid logging on emulators or debuggers
	 * and set the minimum level to INFO.
	 */
	public static ConditionFilters getDefault() {
		Tree f = new Tree();
		f.setValue("screen", true);
		f.setValue("power", false);
		f.setValue("location", true);
		f.setValue("networking", true);
		f.setValue("telephony", false);
		f.setValue("system", false);
		f.setValue("custom", false);
		return new ConditionFilters(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, f);	
	}

	/**
	 * Finds both names by index in Protocol.MC.LEVELS and returns true when level sits at or
	 * before ref, so equal levels pass; a name missing from that array throws
	 * IllegalArgumentException.
	 */
	public static boolean isLevelAtLeast(String level, String ref) {
		int levelN = -1, refN = -1;
		for (int i=0; i<Protocol.MC.LEVELS.length; i++) {
			if (Protocol.MC.LEVELS[i].equals(level)) levelN = i;
			if (Protocol.MC.LEVELS[i].equals(ref)) refN = i;
		}
		if (levelN < 0 || refN < 0) {
			throw new IllegalArgumentException("Invalid logging level.");
		}
		return levelN <= refN;
	}

	public Tree filterMessage(String group, Tree data) {

		if (data == null) {
			throw new IllegalArgumentException("Message data shall not be null.");
		}

		// When emulator logging is forbidden this calls Garbero.getClient(), so a client must
		// exist before any message is filtered.
		boolean drop = !log_emulator && Garbero.getClient().isOnEmulatorOrDebugged(); // drop if log on emulator not allowed and running on emulator or with debugger
		if (drop && !group.equals("ISSUE")) { // issues should be logged even when running on emulator or debugged
			LibLog.v(TAG, "Message dropped -- running on emulator or with debugger.");
			data = null; 
		} else if (log_level != null && group.equals("LOG")) { // drop if log group is LOG and log level is too low			
			// A LOG message without a level value passes unfiltered, while an unknown level throws
			// from isLevelAtLeast.
			String level = (String) data.getValue("level");
			if (level != null && !isLevelAtLeast(level, log_level)) {
				LibLog.v(TAG, "Log dropped -- too low level ("+level+" vs "+log_level+")");
				data = null;
			}
		}

		// Null signals that the message was dropped; otherwise the same Tree is returned
		// unchanged.
		return data;
	}

	// ////////// Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(log_emulator);
		dest.writeString(log_level);
		// Filters are written by constant name and rebuilt with valueOf, so a renamed constant
		// cannot be read back; a null set is written as an empty list and read back as an empty
		// set.
		List<String> filters = new ArrayList<String>();
		if (this.condition_filter != null) {
			for (Filter f : this.condition_filter) {
				filters.add(f.toString());
			}
		}
		dest.writeStringList(filters);
	}

	public final void readFromParcel(Parcel src) {

		// Unboxes the Boolean stored by writeValue; the null class loader is enough for a Boolean.
		log_emulator = (Boolean) src.readValue(null);
		log_level = src.readString();
		List<String> filters = new ArrayList<String>();
		src.readStringList(filters);

		Set<Filter> enum_filters = new LinkedHashSet<Filter>();
		for (String s : filters) {
			enum_filters.add(Filter.valueOf(s));
		}
		this.condition_filter = enum_filters;
	}

	public static final Parcelable.Creator<ConditionFilters> CREATOR = new Parcelable.Creator<ConditionFilters>()
			{
				public ConditionFilters createFromParcel(Parcel source) {
					return new ConditionFilters(source);
				}

				public ConditionFilters[] newArray(int size) {
					return new ConditionFilters[size];
				}
			};

}
