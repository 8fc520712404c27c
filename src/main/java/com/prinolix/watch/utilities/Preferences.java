/*
 * Persists a fixed set of app settings in one named SharedPreferences file, reached through a
 * single lazily created shared instance. Callers name a setting with a PrefKey. Each typed getter
 * or putter switches on that key to find the private string under which the value is stored.
 * Getters supply a default for each key when nothing has been saved. Putters open an editor, write
 * at most one value and commit it with apply().
 */
package com.prinolix.watch.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class Preferences {

    /**
     * Shared instance, created once by getInstance and never replaced, so the Context of the first
     * caller is the one kept.
     */
    private static Preferences preferences = null;
    private static final String PREFERENCES_KEY = "com.prinolix.watch";

    /**
     * Keys fall into groups by the accessor that handles them: boolean flags go through
     * getBoolean/putBoolean, INACTIVITY_TIMEOUT through the int pair, and NO_NETWORK_EPOCH and
     * UA_LAST_REPORT_TIME through the long pair. A key passed to the wrong accessor matches no
     * case.
     */
    public enum PrefKey {
        FIRST_RUN,
        IS_REGISTERED,
        IS_USER_PROFILE_SET,
        OOR_ENABLED,
        HAS_SHOWN_IFTTT_DIALOG,
        HAS_SHOWN_LIFESTYLE_DIALOG,
        METRIC,
        HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG,
        HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG,
        INACTIVITY_TIMEOUT,
        HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG,
        HAS_DISMISSED_OAD,
        HAS_LISTENER_WRITTEN,
        NO_NETWORK_EPOCH,
        HAS_SHOWN_UA_CONNECT_DIALOG,
        UA_LAST_REPORT_TIME
    };


    private Context mContext = null;
    private SharedPreferences prefs = null;

    /**
     * Preference keys
     */
    private static final String KEY_FIRST_RUN = "firstrun";
    private static final String KEY_IS_REGISTERED = "is_registered";
    private static final String KEY_IS_USER_PROFILE_SET = "is_user_profile_set";

    /**
     * The strings below are the names actually stored on the device, so changing one leaves
     * previously saved values unread under the new name. The OOR_ENABLED flag is stored under this
     * key, whose text does not follow the enum name.
     */
    private static final String KEY_OOR_ENABLED = "link_loss_timeout";
    private static final String KEY_INACTIVITY_TIMEOUT = "inactivity_timeout";

    private static final String KEY_HAS_SHOWN_IFTTT_DIALOG = "has_shown_ifttt_dialog";
    private static final String KEY_HAS_SHOWN_LIFESTYLE_DIALOG = "has_shown_lifestyle_dialog";
    private static final String KEY_HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG = "has_shown_phone_activity_not_supported_dialog";
    private static final String KEY_HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG = "has_shown_watch_activity_locked_up_dialog";
    private static final String KEY_HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG = "has_shown_oad_required_no_network_dialog";
    private static final String KEY_HAS_SHOWN_UA_CONNECT_DIALOG = "has_shown_ua_connect_dialog";
    private static final String KEY_HAS_DISMISSED_OAD = "has_dismissed_oad";
    private static final String KEY_HAS_LISTENER_WRITTEN = "has_listener_written";

    private static final String KEY_METRIC = "metric";

    private static final String KEY_NO_NETWORK_EPOCH = "no_network_epoch";

    private static final String KEY_UA_LAST_REPORT_TIME = "ua_last_report_time";

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each building one. After the first call
     * the context argument is ignored.
     */
    public static Preferences getInstance(Context context) {
        if (preferences == null) {
            synchronized (Preferences.class) {
                if (preferences == null) {
                    preferences = new Preferences(context);
                }
            }
        }
        return preferences;
    }

    private Preferences(Context context) {
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE, so the file is accessible only to this app.
        prefs = mContext.getSharedPreferences(PREFERENCES_KEY, 0);
    }

    /**
     * Returns the stored flag or its default. FIRST_RUN defaults to true so that a fresh install
     * reads as a first run, and every other flag defaults to false. A key with no boolean case,
     * such as INACTIVITY_TIMEOUT, returns false without reading storage.
     */
    public boolean getBoolean(PrefKey k) {
        boolean ret = false;
        switch (k) {
            case FIRST_RUN:
                ret = prefs.getBoolean(KEY_FIRST_RUN, true);
                break;
            case IS_REGISTERED:
                ret = prefs.getBoolean(KEY_IS_REGISTERED, false);
                break;
            case IS_USER_PROFILE_SET:
                ret = prefs.getBoolean(KEY_IS_USER_PROFILE_SET, false);
                break;
            case OOR_ENABLED:
                ret = prefs.getBoolean(KEY_OOR_ENABLED, false);
                break;
            case HAS_SHOWN_IFTTT_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_IFTTT_DIALOG, false);
                break;
            case HAS_SHOWN_LIFESTYLE_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_LIFESTYLE_DIALOG, false);
                break;
            case METRIC:
                ret = prefs.getBoolean(KEY_METRIC, false);
                break;
            case HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG, false);
                break;
            case HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG, false);
                break;
            case HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG, false);
                break;
            case HAS_DISMISSED_OAD:
                ret = prefs.getBoolean(KEY_HAS_DISMISSED_OAD, false);
                break;
            case HAS_LISTENER_WRITTEN:
                ret = prefs.getBoolean(KEY_HAS_LISTENER_WRITTEN, false);
                break;
            case HAS_SHOWN_UA_CONNECT_DIALOG:
                ret = prefs.getBoolean(KEY_HAS_SHOWN_UA_CONNECT_DIALOG, false);
                break;
        }
        return ret;
    }

    /**
     * Writes b under the key's stored name. apply() updates the in-memory values at once, so a
     * following getBoolean sees b, and saves to disk in the background without reporting failure.
     * With a non-boolean key the editor is applied with nothing in it.
     */
    public void putBoolean(PrefKey k, boolean b) {
        final SharedPreferences.Editor editor = prefs.edit();
        switch (k) {
            case FIRST_RUN:
                editor.putBoolean(KEY_FIRST_RUN, b);
                break;
            case IS_REGISTERED:
                editor.putBoolean(KEY_IS_REGISTERED, b);
                break;
            case IS_USER_PROFILE_SET:
                editor.putBoolean(KEY_IS_USER_PROFILE_SET, b);
                break;
            case OOR_ENABLED:
                editor.putBoolean(KEY_OOR_ENABLED, b);
                break;
            case HAS_SHOWN_IFTTT_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_IFTTT_DIALOG, b);
                break;
            case HAS_SHOWN_LIFESTYLE_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_LIFESTYLE_DIALOG, b);
                break;
            case METRIC:
                editor.putBoolean(KEY_METRIC, b);
                break;
            case HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_PHONE_ACTIVITY_NOT_SUPPORTED_DIALOG, b);
                break;
            case HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_WATCH_ACTIVITY_LOCKED_UP_DIALOG, b);
                break;
            case HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_OAD_REQUIRED_NO_NETWORK_DIALOG, b);
                break;
            case HAS_DISMISSED_OAD:
                editor.putBoolean(KEY_HAS_DISMISSED_OAD, b);
                break;
            case HAS_LISTENER_WRITTEN:
                editor.putBoolean(KEY_HAS_LISTENER_WRITTEN, b);
                break;
            case HAS_SHOWN_UA_CONNECT_DIALOG:
                editor.putBoolean(KEY_HAS_SHOWN_UA_CONNECT_DIALOG, b);
                break;
        }
        editor.apply();
    }

    /**
     * Only INACTIVITY_TIMEOUT is handled, and it reads 0 when unset. Any other key also yields 0.
     */
    public int getInt(PrefKey k) {
        int ret = 0;
        switch (k) {
            case INACTIVITY_TIMEOUT:
                ret = prefs.getInt(KEY_INACTIVITY_TIMEOUT, 0);
                break;
        }
        return ret;
    }

    /**
     * Stores i only for INACTIVITY_TIMEOUT; any other key leaves storage unchanged.
     */
    public void putInt(PrefKey k, int i) {
        final SharedPreferences.Editor editor = prefs.edit();
        switch (k) {
            case INACTIVITY_TIMEOUT:
                editor.putInt(KEY_INACTIVITY_TIMEOUT, i);
                break;
        }
        editor.apply();
    }

    /**
     * NO_NETWORK_EPOCH reads 0 when unset, and any key outside the two long cases also returns 0.
     */
    public long getLong(PrefKey k) {
        long ret = 0;

        switch (k) {
            case NO_NETWORK_EPOCH:
                ret = prefs.getLong(KEY_NO_NETWORK_EPOCH, 0);
                break;
            // The fallback is computed on every call rather than saved, so it moves with the
            // clock: with the clock at 1,700,000,000 s, an unset value reads 1,699,999,940.
            case UA_LAST_REPORT_TIME:
                // Defaults to one minute ago, in seconds
                ret = prefs.getLong(KEY_UA_LAST_REPORT_TIME, Calendar.getInstance().getTimeInMillis()/1000 - 60);
                break;
        }
        return ret;
    }

    /**
     * Writes l unchanged. Because getLong's fallback for UA_LAST_REPORT_TIME is in seconds, a
     * value stored in milliseconds would not share its unit.
     */
    public void putLong(PrefKey k, long l) {
        final SharedPreferences.Editor editor = prefs.edit();
        switch (k) {
            case NO_NETWORK_EPOCH:
                editor.putLong(KEY_NO_NETWORK_EPOCH, l);
                break;
            case UA_LAST_REPORT_TIME:
                editor.putLong(KEY_UA_LAST_REPORT_TIME, l);
                break;
        }
        editor.apply();
    }
}
