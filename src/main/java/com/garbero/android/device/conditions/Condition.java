package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garbero.android.common.ConditionFilters.Filter;
import com.garbero.android.common.Tree;

/**
 * The device's condition: what it is at login, and the broadcasts that tell of its changes.
 */
public final class Condition {

	private Condition() { }

	/**
	 * @return the broadcast actions that tell of a change of the filter's condition; none for
	 *         Custom, which the application reports itself
	 */
	public static String[] actions(Filter filter) {
		switch (filter) {
			case Screen:
				return new String[] { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF };
			case Power:
				return new String[] { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
						Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY };
			case Location:
				return new String[] { LocationManager.PROVIDERS_CHANGED_ACTION };
			case Network:
				return new String[] { ConnectivityManager.CONNECTIVITY_ACTION };
			case Telephony:
				return new String[] { TelephonyManager.ACTION_PHONE_STATE_CHANGED };
			case System:
				return new String[] { Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED };
			default:
				return new String[0];
		}
	}

	public static Tree fromIntent(Filter filter, Intent intent) {
		Tree t = new Tree();
		t.setValue(filter.getKey() + Tree.PATH_SEPARATOR + "event", intent.getAction());
		return t;
	}

	public static Tree initial(Context context) {
		Tree t = new Tree();
		t.setValue("system/manufacturer", Build.MANUFACTURER);
		t.setValue("system/model", Build.MODEL);
		t.setValue("system/os_version", Build.VERSION.RELEASE);
		t.setValue("system/sdk", Build.VERSION.SDK_INT);
		return t;
	}
}
