/*
 * Holds the server's bootstrap reply: a permission bitmask deciding whether the library may run
 * and log, an optional update record, and optional condition filters. fromJSONObject builds it
 * from the JSON reply, and the Parcelable methods copy it across a Parcel, so writeToParcel and
 * readFromParcel must keep the same field order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap implements Parcelable {


	private static final String TAG = Bootstrap.class.getSimpleName();

	/**
	 * Permission values parsed from binary strings: FULL is 3 (both flags), DONT_LOG is 1
	 * (FLAG_RUN only) and NONE is 0.
	 */
	public static final int FULL =Integer.parseInt("11",2);
	public static final int DONT_LOG =Integer.parseInt("01",2);
	public static final int NONE = Integer.parseInt("00",2);

	/**
	 * Single bits tested by allowsRunning and allowsLogging; for example, permissions 1 allows
	 * running but not logging.
	 */
	public static final int FLAG_RUN = Integer.parseInt("01",2);
	public static final int FLAG_LOG = Integer.parseInt("10",2);
	private int permissions = 0;

	/**
	 * Created only when the reply carries an update, so its presence alone makes hasUpdate true.
	 */
	private class Update {
		Version current_version;
		String update_link;
		String changelog;
	}

	private Update update = null; // null means no update
	private ConditionFilters configuration;

	public Bootstrap () { }
	public Bootstrap (int permissions) {
		this.permissions = permissions;
	}

	public Bootstrap (int permissions, ConditionFilters configuration) {
		this.permissions = permissions;
		this.configuration = configuration;
	}

	public Bootstrap (int permissions, Version curr_version) {
		this.permissions = permissions;
		this.update = new Update();
		this.update.current_version = curr_version;
	}

	public Bootstrap (int permissions, Version curr_version, ConditionFilters configuration) {
		this.permissions = permissions;
		this.update = new Update();
		this.update.current_version = curr_version;
		this.configuration = configuration;
	}

	public Bootstrap (int permissions, Version curr_version, String update_link, String changelog, ConditionFilters configuration) {
		this.permissions = permissions;
		this.configuration = configuration;
		this.update = new Update();
		this.update.current_version = curr_version;
		this.update.update_link = update_link;
		this.update.changelog = changelog;
	}

	public Bootstrap (Parcel src) {
		this.readFromParcel(src);
	}

	public int getPermissions () { return this.permissions; }
	public boolean allowsRunning () { return (this.permissions&FLAG_RUN)!=0; }
	public boolean allowsLogging () { return (this.permissions&FLAG_LOG)!=0; }

	public boolean hasUpdate() { return this.update != null; }

	/**
	 * The three update getters return null when there is no update record, so callers need not
	 * check hasUpdate first.
	 */
	public Version getCurrentVersion () {
		return this.hasUpdate() ? this.update.current_version : null;
	}

	public String getUpdateLink () {
		return this.hasUpdate() ? this.update.update_link : null;
	}

	public String getChangeLog () {
		return this.hasUpdate() ? this.update.changelog : null;
	}

	public static Bootstrap fromJSONObject(JSONObject bootstrap) {

		Bootstrap res = null;

		try {
			String perms = bootstrap.getString("permissions");

			// Only the exact strings "FULL" and "DONT_LOG" grant flags; any other permissions
			// value leaves 0, which allows neither running nor logging.
			int flags = 0;
			if (perms.equals("FULL")) flags = FLAG_LOG|FLAG_RUN;
			else if (perms.equals("DONT_LOG")) flags = FLAG_RUN;

			LibLog.v(TAG, "Permissions: " + Boolean.toString((flags&FLAG_LOG)!= 0) + ", " + Boolean.toString((flags&FLAG_RUN)!=0));

			JSONObject cobj = null;
			if (bootstrap != null) {
				cobj = bootstrap.optJSONObject("configuration");
			}

			ConditionFilters configuration = null;
			if (cobj != null) {
				configuration = ConditionFilters.fromJSONObject(cobj);
			}

			if (bootstrap.has("update")) {
				LibLog.v(TAG, "Update record found in bootstrap");
				JSONObject u = bootstrap.getJSONObject("update");
				// An update record without current_version or its number throws JSONException,
				// which discards the whole bootstrap, while link and changelog fall back to null.
				JSONObject rcv = u.getJSONObject("current_version");

				Version curr_ver = new Version(rcv.getInt("number"), rcv.optString ("name")); // name is optional, if absent = ""

				String update_link = u.optString("link",null);
				String changelog = u.optString("changelog",null);

				LibLog.v(TAG, "Update version="+curr_ver.getName()+ " from " + update_link);
				res = new Bootstrap(flags, curr_ver, update_link, changelog, configuration);
			} else {
				res = new Bootstrap(flags, configuration);
			}

		} catch (JSONException e) {
			// A missing permissions key or a malformed update ends here and null is returned, so
			// callers must handle a null Bootstrap.
			e.printStackTrace();
		}

		return res;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is permissions, presence flag, configuration, then the update fields only if
		// present; readFromParcel reads in exactly this order.
		dest.writeInt(permissions);
		// presence flag of the update record, read back as a Boolean
		dest.writeValue(Boolean.valueOf(update != null));
		dest.writeValue(configuration);
		if (update != null) {
			dest.writeValue(update.current_version);
			dest.writeString(update.update_link);
			dest.writeString(update.changelog);
		}
	}

	public final void readFromParcel(Parcel src)
	{
		permissions = src.readInt();

		boolean has_update = (Boolean)src.readValue(null);
		// writeValue stores the configuration together with its type, so a null configuration
		// comes back as null.
		configuration = (ConditionFilters) src.readValue(ConditionFilters.class.getClassLoader());

		if (has_update) {
			update = new Update();
			update.current_version = (Version) src.readValue(Version.class.getClassLoader());
			update.update_link = src.readString();
			update.changelog = src.readString();
		}

	}

	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>()
	{
		public Bootstrap createFromParcel(Parcel source)
		{
			return new Bootstrap(source);
		}

		public Bootstrap[] newArray(int size)
		{
			return new Bootstrap[size];
		}
	};

	public ConditionFilters getConfiguration() {
		return configuration;
	}
}
