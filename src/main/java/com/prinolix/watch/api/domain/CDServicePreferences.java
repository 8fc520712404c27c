package com.prinolix.watch.api.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Set;

/**
 * CDServicePreferences, a singleton class, is an abstraction of Service's Preference storage henceforth 
 * easily used to store and retrieve different objects. This provides the user with easy reference 
 * to global variables related to both the app and service.
 */
public class CDServicePreferences {

	/** Name for the Preferences key for CDServicePreferences **/
	private static final String PREFERENCES_KEY = "com.prinolix.watch.api.BluetoothServicePreferences";
	/**
	 * Older preferences file, read only by the constructor to carry over the last connected
	 * device.
	 */
	private static final String PREFERENCES_KEY_OLD = "com.prinolix.watch";

	/**User Registration Info**/
	private static final String KEY_USERNAME = "username";
	private static final String KEY_FIRST_NAME = "firstname";
	private static final String KEY_LAST_NAME = "lastname";
	private static final String KEY_DOB = "date_of_birth";
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_LENGTH = "length_in_centimeter";
	private static final String KEY_WEIGHT = "weight_in_kilograms";
	private static final String KEY_LIFESTYLE = "lifestyle";

	/**App Version**/
	private static final String KEY_APP_VERSION = "app_version";

	/**Connection info**/
	private static final String KEY_LINK_LOSS_TIMEOUT = "link_loss_timeout";
	private static final String KEY_PORT_NUMBER_INDEX = "port_number_index";
	private static final String KEY_LAST_CONNECTED_DEVICE = "last_connected_device";
	private static final String KEY_READ_TOKEN = "read_token";
	private static final String KEY_WRITE_TOKEN = "write_token";
	private static final String KEY_PHONE_DEVICE_ADDRESS = "phone_device_address";
	private static final String KEY_IDLE_SCAN_TIMEOUT = "idle_scan_timeout";

	/**Activity Monitor**/
	private static final String KEY_ENABLE_ACTIVITY = "enable_activity";
	private static final String KEY_ACTIVITY_LEVEL_SENSITIVITY = "activity_level_sensitivity";
	private static final String KEY_ENABLE_PHONE_ACTIVITY_REPORTS = "enable_phone_activity_reports";
	private static final String KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED = "activity_phone_reports_not_supported";
	private static final String KEY_ACTIVITY_WATCH_LOCK_UP = "activity_watch_lock_up";

	/**OAD**/
	private static final String KEY_APP_VERSION_UPDATED = "app_version_updated";
	private static final String KEY_OAD_REQUIRED_NO_NETWORK = "oad_required_no_network";
	private static final String KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS = "oad_required_no_network_address";

	/**Writer Settings**/
	private final static String KEY_ENCRYPTION_ENABLED = "encryption_enabled";
	private static final String KEY_UNIQUE_CONNECTION_ID = "unique_connection_id";

	/**CDWatchNotifier Settings**/
	private final static String KEY_ENABLE_SOCIAL = "enable_social";
	private final static String KEY_ENABLE_PRIVATE = "enable_private";
	private final static String KEY_ENABLE_EMAIL = "enable_email";
	private final static String KEY_ENABLE_CALENDAR = "enable_calendar";
	private final static String KEY_ENABLE_ALARM = "enable_alarm";
	private final static String KEY_ENABLE_BATTERY = "enable_battery";
	private final static String KEY_ENABLE_CALL = "enable_call";

	/**
	 * These strings are the names on disk, and this one differs from its constant's name. Changing
	 * any of them makes values already stored unreachable.
	 */
	private final static String KEY_NOTIF_RINGER_STATUS = "key_notif_watch_status";

	/**User Registration State**/
	public static final int STATE_USER_NOT_REG = 0;
	/**
	 * Values kept under REG_STATE. getInt returns STATE_USER_NOT_REG when nothing is stored.
	 */
	public static final int STATE_USER_IS_REG = 1;
	private static final String KEY_REG_STATE = "reg_state";

	/**
	 * Context from the first getInstance call, kept for the life of the singleton.
	 */
	private Context mContext;
	/**Single instance of the class**/
	private static volatile CDServicePreferences servicePreferences = null;

	/**
	 * Retrieve an instance of the {@link CDServicePreferences} class.
	 * 
	 * @param context The {@link Context} where the settings are retrieved from.
	 * @return An instance of the {@link CDServicePreferences} class.
	 */
	public static CDServicePreferences getInstance(Context context) {
		// Only the first caller's context is used. Later calls return the same instance, whatever
		// context they pass.
		if (servicePreferences == null) {
			synchronized (CDServicePreferences.class) {
				if (servicePreferences == null) {
					servicePreferences = new CDServicePreferences(context);
				}
			}
		}
		return servicePreferences;
	}

	private SharedPreferences prefs = null;

	/**
	 * Constructor for the {@link CDServicePreferences} class.
	 * 
	 * @param context The {@link Context} of the current state of the application/object.
	 */
	private CDServicePreferences(Context context) {
		mContext = context;
		// prefs must be assigned before the putString and getString calls below, which read it.
		prefs = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		// Move the last connected device from the old preferences file, then clear it there
		SharedPreferences tempPrefs = mContext.getSharedPreferences(PREFERENCES_KEY_OLD, Context.MODE_PRIVATE);
		String lastConnectedDeviceOld = tempPrefs.getString("com.prinolix.watch.LAST_CONNECTED_DEVICE", null);
		if(lastConnectedDeviceOld != null)
		{
			// This key is routed to PreferenceInfoDBHelper, not to prefs.
			putString(PrefKey.LAST_CONNECTED_DEVICE,  lastConnectedDeviceOld);
			SharedPreferences.Editor editor = tempPrefs.edit();
			// Writing null through the editor removes the old entry, so the move happens at most
			// once.
			editor.putString("com.prinolix.watch.LAST_CONNECTED_DEVICE", null);
			editor.apply();
		}

		// Generated only when absent, so once stored the id stays the same across launches.
		if(getString(PrefKey.UNIQUE_CONNECTION_ID) == null)
		{
			String id = getUniquePhoneId();
			putString(PrefKey.UNIQUE_CONNECTION_ID, id);
		}
	}

	/**
	 * An Enum Type to be used for storing Boolean Preferences of Key Type {@link PrefKey}.
	 *
	 */
	public static enum PrefKey{
		/**Encryption Enabled**/
		ENCRYPTION_ENABLED,

		/**Last Connected Device Address**/
		LAST_CONNECTED_DEVICE,

		/**CDWatchNotifier**/
		ENABLE_SOCIAL, ENABLE_PRIVATE, ENABLE_EMAIL, ENABLE_CALENDAR, ENABLE_ALARM,
		ENABLE_BATTERY, ENABLE_CALL,

		/**User Registration State**/
		REG_STATE,

		/**User Registration Properties**/
		USERNAME, 

		/**App Version**/
		APP_VERSION,

		/**
		 * A key's type is set by which get/put switch handles it. Used with the wrong type, it
		 * reads as false, null or 0 and writes nothing.
		 */
		APP_VERSION_UPDATED, LINK_LOSS_TIMEOUT, PORT_NUMBER_INDEX, READ_TOKEN, WRITE_TOKEN, PHONE_DEVICE_ADDRESS, ENABLE_ACTIVITY, ACTIVITY_LEVEL_SENSITIVITY, ENABLE_PHONE_ACTIVITY_REPORTS, ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, ACTIVITY_WATCH_LOCK_UP, OAD_REQUIRED_NO_NETWORK, OAD_REQUIRED_NO_NETWORK_ADDRESS, ACIVITY_NOTE_SHOWN, UNIQUE_CONNECTION_ID,

		IDLE_SCAN_TIMEOUT, NOTIF_RINGER_STATUS;

	};

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @return The boolean state of the {@link PrefKey} entry, or the key's default value 
	 * if the entry is not stored.
	 * 		Returns FALSE if the provided key is not of the Boolean Value type.
	 * 
	 */
	public boolean getBoolean(PrefKey key) {
		// Returned for keys that have no boolean case.
		boolean value = false;

		switch(key)
		{
		case ENCRYPTION_ENABLED: {
			// When never stored, the default follows DevInfo.isLollipop() rather than a constant.
			value = prefs.getBoolean(KEY_ENCRYPTION_ENABLED, DevInfo.isLollipop());
			break;
		}
		case ENABLE_SOCIAL: {
			// Notifier toggles default to enabled until a value is stored.
			value = prefs.getBoolean(KEY_ENABLE_SOCIAL, true);
			break;
		}

		case ENABLE_PRIVATE: {
			value = prefs.getBoolean(KEY_ENABLE_PRIVATE, true);
			break;
		}

		case ENABLE_EMAIL: {
			value = prefs.getBoolean(KEY_ENABLE_EMAIL, true);
			break;
		}

		case ENABLE_CALENDAR: {
			value = prefs.getBoolean(KEY_ENABLE_CALENDAR, true);
			break;
		}


		case ENABLE_ALARM: {
			value = prefs.getBoolean(KEY_ENABLE_ALARM, true);
			break;
		}

		case ENABLE_BATTERY: {
			value = prefs.getBoolean(KEY_ENABLE_BATTERY, true);
			break;
		}

		case ENABLE_CALL: {
			value = prefs.getBoolean(KEY_ENABLE_CALL, true);
			break;
		}

		case APP_VERSION_UPDATED: {
			value = prefs.getBoolean(KEY_APP_VERSION_UPDATED, true);
			break;
		}

		case ENABLE_ACTIVITY: {
			// Kept in PreferenceInfoDBHelper rather than the preferences file. putBoolean writes
			// there too.
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			value = helper.getActivityStatus();
			break;
		}

		case ENABLE_PHONE_ACTIVITY_REPORTS: {
			value = prefs.getBoolean(KEY_ENABLE_PHONE_ACTIVITY_REPORTS, true);
			break;
		}

		case ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED: {
			// Error flags default to false, meaning no error until putError records one.
			value = prefs.getBoolean(KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, false);
			break;
		}

		case ACTIVITY_WATCH_LOCK_UP: {
			value = prefs.getBoolean(KEY_ACTIVITY_WATCH_LOCK_UP, false);
			break;
		}

		case OAD_REQUIRED_NO_NETWORK: {
			value = prefs.getBoolean(KEY_OAD_REQUIRED_NO_NETWORK, false);
			break;
		}

		case ACIVITY_NOTE_SHOWN: {
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			value = helper.getDisconnectTimeShown();
			break;
		}

		case NOTIF_RINGER_STATUS: {
			value = prefs.getBoolean(KEY_NOTIF_RINGER_STATUS, true);
			break;
		}

		default:
			break;
		}

		return value;
	}

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @param value The boolean value(TRUE or FALSE) to be stored in the respective entry. 
	 * 
	 * @see #getBoolean(PrefKey)
	 */
	public void putBoolean(PrefKey key, boolean value) {
		// Created before the switch. Cases that write to PreferenceInfoDBHelper leave it empty,
		// and the apply() below then changes nothing.
		Editor editor = prefs.edit();

		switch(key)
		{
		case ENCRYPTION_ENABLED: {
			editor.putBoolean(KEY_ENCRYPTION_ENABLED, value);
			break;
		}

		case ENABLE_SOCIAL: {
			editor.putBoolean(KEY_ENABLE_SOCIAL, value);
			break;
		}

		case ENABLE_PRIVATE: {
			editor.putBoolean(KEY_ENABLE_PRIVATE, value);
			break;
		}

		case ENABLE_EMAIL: {
			editor.putBoolean(KEY_ENABLE_EMAIL, value);
			break;
		}

		case ENABLE_CALENDAR: {
			editor.putBoolean(KEY_ENABLE_CALENDAR, value);
			break;
		}


		case ENABLE_ALARM: {
			editor.putBoolean(KEY_ENABLE_ALARM, value);
			break;
		}

		case ENABLE_BATTERY: {
			editor.putBoolean(KEY_ENABLE_BATTERY, value);
			break;
		}

		case ENABLE_CALL: {
			editor.putBoolean(KEY_ENABLE_CALL, value);
			break;
		}

		case APP_VERSION_UPDATED: {
			editor.putBoolean(KEY_APP_VERSION_UPDATED, value);
			break;
		}

		case ENABLE_ACTIVITY: {
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			helper.setActivityStatus(value);
			break;
		}

		case ENABLE_PHONE_ACTIVITY_REPORTS: {
			editor.putBoolean(KEY_ENABLE_PHONE_ACTIVITY_REPORTS, value);
			break;
		}

		case ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED: {
			editor.putBoolean(KEY_ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, value);
			break;
		}

		case ACTIVITY_WATCH_LOCK_UP: {
			editor.putBoolean(KEY_ACTIVITY_WATCH_LOCK_UP, value);
			break;
		}

		case OAD_REQUIRED_NO_NETWORK: {
			editor.putBoolean(KEY_OAD_REQUIRED_NO_NETWORK, value);
			break;
		}

		case ACIVITY_NOTE_SHOWN: {
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			helper.setDisconnectTimeShown(value);
			break;
		}

		case NOTIF_RINGER_STATUS: {
			editor.putBoolean(KEY_NOTIF_RINGER_STATUS, value);
			break;
		}

		default:
			break;
		}

		// apply() updates the in-memory values at once and writes to disk in the background.
		editor.apply();
	}

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @return The String value of the entry from the preferences file. 
	 * If the entry exists in the preferences file and is indeed retrieved, then the corresponding value is return, 
	 * whereas in other cases a null object is returned.
	 * 		Also returns a null object if the provided key is not of the String Value type.
	 * 
	 */
	public String getString(PrefKey key) {
		// Returned for keys that have no string case, and for entries never stored.
		String value = null;

		switch(key)
		{
		// Read from PreferenceInfoDBHelper, the same place putString and the constructor write it.
		case LAST_CONNECTED_DEVICE: {
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			value = helper.getLastConnectedDevice();
			break;
		}

		case USERNAME: {
			value = prefs.getString(KEY_USERNAME, null);
			break;
		}

		case APP_VERSION: {
			value = prefs.getString(KEY_APP_VERSION, null);
			break;
		}

		case READ_TOKEN: {
			value = prefs.getString(KEY_READ_TOKEN, null);
			break;
		}

		case WRITE_TOKEN: {
			value = prefs.getString(KEY_WRITE_TOKEN, null);
			break;
		}

		case PHONE_DEVICE_ADDRESS: {
			value = prefs.getString(KEY_PHONE_DEVICE_ADDRESS, null);
			break;
		}

		case OAD_REQUIRED_NO_NETWORK_ADDRESS: {
			value = prefs.getString(KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS, null);
			break;
		}

		case UNIQUE_CONNECTION_ID: {
			value = prefs.getString(KEY_UNIQUE_CONNECTION_ID, null);
			break;
		}

		default:
			break;
		}

		return value;
	}

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @param value The String to be stored against the respective key. 
	 * 
	 * @see #getString(PrefKey)
	 */
	public void putString(PrefKey key, String value) {
		Editor editor = prefs.edit();

		switch(key)
		{

		case LAST_CONNECTED_DEVICE: {
			PreferenceInfoDBHelper helper = PreferenceInfoDBHelper.getInstance(mContext);
			helper.setLastConnectedDevice(value);
			break;
		}

		case USERNAME: {
			editor.putString(KEY_USERNAME, value);
			break;
		}

		case APP_VERSION: {
			editor.putString(KEY_APP_VERSION, value);
			break;
		}

		case PHONE_DEVICE_ADDRESS: {
			editor.putString(KEY_PHONE_DEVICE_ADDRESS, value);
			break;
		}

		case OAD_REQUIRED_NO_NETWORK_ADDRESS: {
			editor.putString(KEY_OAD_REQUIRED_NO_NETWORK_ADDRESS, value);
			break;
		}

		// Overwrites the id the constructor generated. The constructor generates a new one only if
		// this is null.
		case UNIQUE_CONNECTION_ID: {
			editor.putString(KEY_UNIQUE_CONNECTION_ID, value);
			break;
		}

		case WRITE_TOKEN: {
			editor.putString(KEY_WRITE_TOKEN, value);
			break;
		}

		case READ_TOKEN: {
			editor.putString(KEY_READ_TOKEN, value);
			break;
		}

		default:
			break;
		}

		editor.apply();
	}

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @return The 'integer' value of the entry from the preferences file, or the key's default value 
	 * if the entry is not stored.
	 * 		Returns '0' if the provided key is not of the Integer Value type.
	 * 
	 */
	public int getInt(PrefKey key) {
		// Returned for keys that have no integer case.
		int value = 0;

		switch(key)
		{

		case REG_STATE: {
			value = prefs.getInt(KEY_REG_STATE, STATE_USER_NOT_REG);
			break;
		}

		// When never stored, this reads -1, the port index 2, sensitivity 50 and the idle scan
		// timeout 40000. A stored value equal to its default cannot be told apart from an absent
		// one.
		case LINK_LOSS_TIMEOUT: {
			value = prefs.getInt(KEY_LINK_LOSS_TIMEOUT, -1);
			break;
		}

		case PORT_NUMBER_INDEX: {
			value = prefs.getInt(KEY_PORT_NUMBER_INDEX, 2);
			break;
		}

		case ACTIVITY_LEVEL_SENSITIVITY: {
			value = prefs.getInt(KEY_ACTIVITY_LEVEL_SENSITIVITY, 50);
			break;
		}

		case IDLE_SCAN_TIMEOUT: {
			value = prefs.getInt(KEY_IDLE_SCAN_TIMEOUT, 40000);
			break;
		}

		default:
			break;
		}

		return value;
	}

	/**
	 * @param key An entry of type {@link PrefKey}. 
	 * @param value The integer to be stored against the respective key. 
	 * 
	 * @see #getInt(PrefKey)
	 */
	public void putInt(PrefKey key, int value) {
		Editor editor = prefs.edit();

		switch(key)
		{

		case REG_STATE: {
			editor.putInt(KEY_REG_STATE, value);
			break;
		}

		case LINK_LOSS_TIMEOUT: {
			editor.putInt(KEY_LINK_LOSS_TIMEOUT, value);
			break;
		}

		case PORT_NUMBER_INDEX: {
			editor.putInt(KEY_PORT_NUMBER_INDEX, value);
			break;
		}

		case ACTIVITY_LEVEL_SENSITIVITY: {
			editor.putInt(KEY_ACTIVITY_LEVEL_SENSITIVITY, value);
			break;
		}

		case IDLE_SCAN_TIMEOUT: {
			editor.putInt(KEY_IDLE_SCAN_TIMEOUT, value);
			break;
		}

		default:
			break;
		}

		editor.apply();
	}

	/**
	 * @param address The Bluetooth Device Address as a String object.
	 * 
	 * @return A new CDPeripheralSettings built from the set stored for the given Address,
	 * or from null if no set is stored.
	 * 
	 * @see #setPeripheralSettings(String, CDPeripheralSettings)
	 */
	public CDPeripheralSettings getPeripheralSettings(String address)
	{
		// The address itself is the key, in the same file as the named keys. An absent entry
		// passes null to CDPeripheralSettings.
		Set<String> sets = prefs.getStringSet(address, null);
		return new CDPeripheralSettings(sets);
	}

	/**
	 * @param address The Bluetooth Device Address as a String object.
	 * @param celeSettings The settings related to the CDPeripheral with the prescribed Bluetooth Device Address.
	 * 
	 * @see #getPeripheralSettings(String)
	 */
	public void setPeripheralSettings(String address, CDPeripheralSettings celeSettings)
	{
		Editor editor = prefs.edit();
		// The whole set under the address is replaced, not merged with what was there.
		editor.remove(address);
		editor.putStringSet(address, celeSettings.getSet());
		editor.apply();
	}

	/**
	 * User Info's are stored in {@link SharedPreferences}.
	 * 
	 * If no user name is stored in preferences, this method looks for the user information 
	 * stored in the local database and copies it back to preferences.
	 * 
	 * @return The {@link CDUser} object related with the current user of the App/CDWatch, 
	 * or null if the user has not been registered.
	 * 
	 * @see #setUser(CDUser)
	 */
	public CDUser getUser(){
		CDUser user = null;
		// Whether the username is present alone decides between reading prefs and asking the
		// database.
		boolean userParamsNotSet = (null == prefs.getString(KEY_USERNAME, null));

		if(userParamsNotSet){
			// Copied back into prefs so later calls are served from prefs.
			user = UserRegiInfoLocalDBHelper.getInstance(mContext).getUserInfo();
			if(user != null){
				setUser(user);
			} 
		} else {
			// The second argument is always null here. Height and weight never stored read back as
			// 0.
			user = new CDUser(
					prefs.getString(KEY_USERNAME, null),
					null,
					prefs.getString(KEY_FIRST_NAME, null),
					prefs.getString(KEY_LAST_NAME, null),
					DevInfo.stringToCalendar(prefs.getString(KEY_DOB, null)),
					prefs.getString(KEY_PHONE_NUMBER, null),
					prefs.getString(KEY_GENDER, null),
					prefs.getInt(KEY_LENGTH, 0),
					prefs.getInt(KEY_WEIGHT, 0),
					Util.getLifestyleForString(prefs.getString(KEY_LIFESTYLE, null))
					);
		}

		return user;
	}

	/**
	 * @param user The {@link CDUser} object associated with the current user of CDWatch, 
	 * to be stored in the appropriate entries in respective Database and Shared Preferences file.
	 * 
	 * @see #getUser()
	 */
	public void setUser(CDUser user)
	{

		// The database is written first so that getUser's fallback finds the same user. A null
		// username removes KEY_USERNAME from prefs, and the next getUser then goes to the
		// database.
		UserRegiInfoLocalDBHelper.getInstance(mContext).setUserInfo(user);

		Editor editor = prefs.edit();
		editor.putString(KEY_USERNAME, user.getUserName());
		editor.putString(KEY_FIRST_NAME, user.getFirst());
		editor.putString(KEY_LAST_NAME, user.getLast());
		editor.putString(KEY_DOB, DevInfo.calendarToString(user.getDob()));
		editor.putString(KEY_PHONE_NUMBER, user.getPhoneNumber());
		editor.putString(KEY_GENDER, user.getGender());
		editor.putInt(KEY_LENGTH, user.getHeight());
		editor.putInt(KEY_WEIGHT, user.getWeight());
		editor.putString(KEY_LIFESTYLE, Util.getStringForLifestyle(user.getLifestyle()));
		editor.apply();
	}

	/**
	 * Only three error types are persisted, each as a boolean PrefKey. Other types are ignored.
	 */
	public void putError(CDErrorObject error, boolean inError)
	{
		switch(error.getType())
		{
		case ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED:
			putBoolean(PrefKey.ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED, inError);
			break;
		case ACTIVITY_MONITOR_WATCH_LOCK_UP:
			putBoolean(PrefKey.ACTIVITY_WATCH_LOCK_UP, inError);
			break;
		case OAD_REQUIRED_NO_NETWORK:
			putBoolean(PrefKey.OAD_REQUIRED_NO_NETWORK, inError);
			break;

		default:
			break;
		}
	}

	/**
	 * Reads back the flags putError writes. Types it does not persist always give false.
	 */
	public boolean getError(CDEnums.CDError_v2 type)
	{
		boolean inError = false;

		switch(type)
		{
		case ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED:
			inError = getBoolean(PrefKey.ACTIVITY_PHONE_REPORTS_NOT_SUPPORTED);
			break;
		case ACTIVITY_MONITOR_WATCH_LOCK_UP:
			inError = getBoolean(PrefKey.ACTIVITY_WATCH_LOCK_UP);
			break;
		case OAD_REQUIRED_NO_NETWORK:
			inError = getBoolean(PrefKey.OAD_REQUIRED_NO_NETWORK);
			break;

		default:
			break;
		}

		return inError;
	}

	/**
	 * The constructor calls this only when no UNIQUE_CONNECTION_ID is stored. This method stores
	 * nothing, and the random fallback differs on every call.
	 */
	public String getUniquePhoneId()
	{
		String uniqueId = null;
		uniqueId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Fall back to a random id when the Android ID is missing, the known shared value, or too short
		if(uniqueId == null || uniqueId.equals("9774d56d682e549c") || uniqueId.length() < 15)
		{
			SecureRandom random = new SecureRandom();
			// 64 random bits printed in hex without leading zeros. For example, 255 gives "ff" and
			// the largest value gives 16 digits, so this id can be shorter than the 15-character
			// floor checked above.
			uniqueId = new BigInteger(64, random).toString(16);
		}

		return uniqueId;

	}


}
