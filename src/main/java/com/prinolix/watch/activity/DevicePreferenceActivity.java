/*
 * Runs the watch settings screen: a PreferenceActivity that binds to MainService to get the
 * ICDService, plus a nested DevicePreferenceFragment that builds the preference UI from XML. User
 * edits land in SharedPreferences, and onSharedPreferenceChanged turns each known key into device
 * calls (alert config, time source and format, activity sensitivity, idle scan timeout) or service
 * intents. Device state flows back the other way: after binding, registerCallbacks and
 * connection-state callbacks make the fragment show, hide and fill categories to match the
 * connected peripheral. The service handle and resources sit in static fields so the static
 * fragment can reach them, and no preference change is acted on until callbacks are registered.
 */
package com.prinolix.watch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDEnums.CDAlertType;
import com.prinolix.watch.api.CDEnums.CDConnectionState;
import com.prinolix.watch.api.CDEnums.CDTimeFormat;
import com.prinolix.watch.api.CDEnums.CDTimeSource;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.CDPeripheralSettings;
import com.prinolix.watch.api.CDPeripheralVersion;
import com.prinolix.watch.api.CDSettings;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.lifestyle.InactivityReminderService;
import com.prinolix.watch.notification.MainService;
import com.prinolix.watch.notification.NotifCategories;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.utilities.CustomListPreference;
import com.prinolix.watch.utilities.Preferences;
import com.prinolix.watch.utilities.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Listens to two sources: SharedPreferences edits, which it pushes to the device, and
 * connection-state changes from ICDService, which it pushes into the fragment's UI.
 */
public class DevicePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		ICDServiceCallbacks_v2.OnConnectionStateChangeListener {
	private static String TAG = DevicePreferenceActivity.class.getSimpleName();
	/**
	 * Action for the MainService intent sent after an alert category switch changes; the affected
	 * category bytes travel under EXTRA_CATEGORIES.
	 */
	public static final String ACTION_PREFERENCES_UPDATED = "com.prinolix.watch.activity.DevicePreferenceActivity.PREFERENCES_UPDATED";
	public static final String EXTRA_CATEGORIES = "com.prinolix.watch.activity.DevicePreferenceActivity.CATEGORIES";

	public static final String ACTION_ENCRYPTION_STATE_CHANGE = "com.prinolix.watch.activity.DevicePreferenceActivity.ENCRYPTION_STATE_CHANGE";
	public static final String ACTION_UPDATE_SETTINGS = "com.prinolix.watch.activity.DevicePreferenceActivity.UPDATE_SETTINGS";

	/**
	 * Request code for NewUserActivity in the lifestyle enable flow; an OK result moves on to the
	 * user-info step under ENABLE_LIFESTYLE_UPDATE_USER_REQUEST.
	 */
	public static final int ENABLE_LIFESTYLE_REGISTRATION_REQUEST = 100;

	/**
	 * Request code for UserInfoActivity; an OK result turns the activity monitor on and opens
	 * LifeStyleActivity.
	 */
	public static final int ENABLE_LIFESTYLE_UPDATE_USER_REQUEST = 101;

	/**
	 * Each alert preference maps to one distinct bit, checked against NotifCategories.
	 */
	public static final Map<String, Integer> preferenceToAlertMask = new HashMap<String, Integer>();
	static {
		// Keys must match the switch keys in the preference XML, since onSharedPreferenceChanged
		// looks up changed keys here to decide whether a key is an alert switch.
		preferenceToAlertMask.put("set_on_alarm_social", NotifCategories.SOCIAL_ALERT);
		preferenceToAlertMask.put("set_on_alarm_private", NotifCategories.PRIVATE_ALERT);
		preferenceToAlertMask.put("set_on_alarm_email", NotifCategories.EMAIL_ALERT);
		preferenceToAlertMask.put("set_on_alarm_calendar", NotifCategories.SCHEDULE_ALERT);
		preferenceToAlertMask.put("set_on_alarm_alarm", NotifCategories.ALARM_ALERT);
		preferenceToAlertMask.put("set_on_alarm_battery", NotifCategories.BATTERY_ALERT);
		preferenceToAlertMask.put("set_on_alarm_call", NotifCategories.CALL_ALERT);
		preferenceToAlertMask.put("set_on_alarm_ifttt", NotifCategories.IFTTT_ALERT);
	}
	/**
	 * Byte arrays sent to MainService as EXTRA_CATEGORIES when the matching alert switch changes;
	 * the call key carries three values, so one switch covers several categories.
	 */
	public static final Map<String, byte[]> preferenceToCategory = new HashMap<String, byte[]>();
	static {
		preferenceToCategory.put("set_on_alarm_social", new byte[] { 9 });
		preferenceToCategory.put("set_on_alarm_private", new byte[] { 5 });
		preferenceToCategory.put("set_on_alarm_email", new byte[] { 1 });
		preferenceToCategory.put("set_on_alarm_calendar", new byte[] { 7 });
		preferenceToCategory.put("set_on_alarm_alarm", new byte[] { -4 });
		preferenceToCategory.put("set_on_alarm_battery", new byte[] { 32 });
		preferenceToCategory.put("set_on_alarm_call", new byte[] { 3, 4, 6 });
		preferenceToCategory.put("set_on_alarm_ifttt", new byte[] { -3 });
	}

	private static final String IFTTT_URL = "https://ifttt.com/";

	/**
	 * Static and set in onCreate; the fragment and the listeners use it to start services and
	 * build dialogs, so it is only usable once an instance has been created.
	 */
	public static Activity mContext = null;
	/**
	 * Static copy of the activity's Resources, so the static fragment and its static command
	 * listener can read string arrays.
	 */
	private static Resources mResources;
	private DevicePreferenceFragment preferenceFragment;
	private MainService mMainService;
	/**
	 * True from onServiceConnected until disconnect or unbind; registerCallbacks and
	 * unregisterCallbacks do nothing while it is false.
	 */
	private boolean mBound = false;
	/**
	 * Holds the result of bindService, so onDestroy unbinds only when the bind call succeeded.
	 */
	private boolean mBindRequested = false;
	/**
	 * Guards against registering the listener twice and also gates onSharedPreferenceChanged, so
	 * preference edits made before the service is ready are not sent to the device.
	 */
	private boolean mCallbacksRegistered = false;
	/**
	 * Static so DevicePreferenceFragment can call the device API; null until MainService connects,
	 * so fragment methods that use it only run after binding.
	 */
	private static ICDService mCDLib = null;
	Preferences prefs = null;

	/**
	 * Gets the ICDService through MainService's local binder; the registerCallbacks call here
	 * covers the case where binding completes after onStart has already run.
	 */
	private final ServiceConnection mMainServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MainService.LocalBinder binder = (MainService.LocalBinder) service;
			mMainService = binder.getService();
			mBound = true;
			mCDLib = mMainService.getCDLibInstance();
			registerCallbacks();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;

		}
	};

	/**
	 * Called from both onServiceConnected and onStart; whichever runs with the service bound does
	 * the work once, and the flag stops the other from repeating it. It syncs the fragment to the
	 * current connection state, hides the scan-timeout category, sets a 40 idle scan timeout on
	 * the device, refreshes command summaries and sets the alarm switch state.
	 */
	private void registerCallbacks() {
		if (mBound && !mCallbacksRegistered) {
			mCDLib.registerOnConnectionStateChangeListener(this);
			preferenceFragment.setUIForConnectionState(mCDLib.getConnectionState() == CDConnectionState.CONNECTED ? true
					: false);
			preferenceFragment.setUIForScanTimeout();
			mCDLib.setIdleScanTimeout(40);
			preferenceFragment.setSummaryTextofCommands();
			preferenceFragment.setPrefEnableDisable();
			mCallbacksRegistered = true;
		}
	}

	/**
	 * Called from onStop, so connection events stop reaching the fragment while the screen is
	 * hidden; the flag reset lets onStart register again.
	 */
	private void unregisterCallbacks() {
		if (mBound && mCallbacksRegistered) {
			mCDLib.unregisterOnConnectionStateChangeListener(this);
			mCallbacksRegistered = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the whole activity lifetime and removed in onDestroy; the handler itself
		// ignores changes until callbacks are registered.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		// The fragment is created before binding starts, so it exists by the time
		// onServiceConnected calls into it.
		preferenceFragment = DevicePreferenceFragment.newInstance();

		getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
		prefs = Preferences.getInstance(this);
		mContext = this;
		mResources = getResources();

		// Registering the receiver for date and time change
		IntentFilter timeChangeFilter = new IntentFilter();
		timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		timeChangeFilter.addAction(Intent.ACTION_DATE_CHANGED);
		// Keeps the time-zone list in step with system clock changes while the screen exists;
		// paired with unregisterReceiver in onDestroy.
		registerReceiver(timeChangedReceiver, timeChangeFilter);

		Intent startMainServiceIntent = new Intent(this, MainService.class);
		// BIND_AUTO_CREATE starts MainService if needed; the ServiceConnection finishes setup
		// asynchronously.
		mBindRequested = bindService(startMainServiceIntent, mMainServiceConnection, Context.BIND_IMPORTANT
				| Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticSDKUtil.onActivityStart(this, this);

		// Re-registers after an onStop; on first start this is usually a no-op because the service
		// is not bound yet.
		registerCallbacks();
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticSDKUtil.onActivityStop(this, this);

		CDApplication.foregroundOrBackground();
		unregisterCallbacks();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CDApplication.onActivityPaused();

	}

	@Override
	protected void onResume() {
		super.onResume();
		CDApplication.onActivityResumed();
		CDApplication.foregroundOrBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering the receiver on time and/or date change
		unregisterReceiver(timeChangedReceiver);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		// Unbinding only when bindService returned true avoids unbinding a connection that was
		// never made.
		if (mBindRequested) {
			unbindService(mMainServiceConnection);
			mBindRequested = false;
			mBound = false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (mCallbacksRegistered) {
			Log.d(TAG, String.format("shared preference %s changed", key));
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if (preferenceToAlertMask.containsKey(key)) {
				// A missing value counts as on, matching the default used for alert switches.
				boolean isOn = sharedPreferences.getBoolean(key, true);
				int alertMask = preferenceToAlertMask.get(key);
				// Acts only when the new state differs from what NotifCategories reports for this
				// bit, so repeated writes of the same value send nothing to the device or
				// MainService.
				if (NotifCategories.getInstance(mContext).isEnabled(alertMask) != isOn) {
					switch (alertMask) {
					// One call switch controls three device alert types: incoming call, missed
					// call and voicemail.
					case NotifCategories.CALL_ALERT:
						mCDLib.setAlertConfig(CDAlertType.INCOMING_CALL_ALERT, isOn);
						mCDLib.setAlertConfig(CDAlertType.MISSED_CALL_ALERT, isOn);
						mCDLib.setAlertConfig(CDAlertType.VOICEMAIL_ALERT, isOn);
						break;
					case NotifCategories.SOCIAL_ALERT:
						mCDLib.setAlertConfig(CDAlertType.SOCIAL_ALERT, isOn);
						break;
					case NotifCategories.PRIVATE_ALERT:
						mCDLib.setAlertConfig(CDAlertType.PRIVATE_ALERT, isOn);
						break;
					case NotifCategories.EMAIL_ALERT:
						mCDLib.setAlertConfig(CDAlertType.EMAIL_ALERT, isOn);
						break;
					case NotifCategories.SCHEDULE_ALERT:
						mCDLib.setAlertConfig(CDAlertType.SCHEDULE_ALERT, isOn);
						break;
					case NotifCategories.BATTERY_ALERT:
						mCDLib.setAlertConfig(CDAlertType.BATTERY_ALERT, isOn);
						break;
					case NotifCategories.ALARM_ALERT:
						mCDLib.setAlertConfig(CDAlertType.ALARM_ALERT, isOn);
						break;
					}

					// After the device is updated, SetAlertMasks is called, then MainService is
					// started with this key's category bytes so it can act on the change.
					NotifCategories.getInstance(mContext).SetAlertMasks();
					Intent i = new Intent(ACTION_PREFERENCES_UPDATED, null, mContext.getApplicationContext(), MainService.class);
					i.putExtra(EXTRA_CATEGORIES, preferenceToCategory.get(key));
					mContext.startService(i);
				}
			} else if (key.equals("set_on_alarm_ifttt")) {

			} else if (key.equals("set_time_mode")) {
				// The GMT branch passes the system's current default zone id, not the time_zones
				// selection, when the mode switch itself changes.
				String timezoneId = TimeZone.getDefault().getID();
				if (sp.getBoolean("set_time_mode", true)) {
					mCDLib.setTimeSource(CDTimeSource.GMT, timezoneId);
				} else {
					mCDLib.setTimeSource(CDTimeSource.NETWORK, timezoneId);
				}

			} else if (key.equals("time_zones")) {
				// A new zone is sent only in GMT mode; in network mode the selection is stored but
				// not pushed.
				String selectedTimezone = sharedPreferences.getString(key, "GMT");
				if (sp.getBoolean("set_time_mode", true)) {
					mCDLib.setTimeSource(CDTimeSource.GMT, selectedTimezone);
				}

			} else if (key.equals("hour_format") || key.equals("time_format")) {
				// Both switches feed one device setting, so either key triggers a full recompute
				// from both stored values.
				setTimeFormat(sp);
			} else if (key.equals("set_on_lifestyle")) {
				// Only the on case logs an analytics event; the device side of enabling or
				// disabling is handled by the fragment's lifestyle listener.
				boolean lifestylePref = sharedPreferences.getBoolean(key, false);
				if (lifestylePref) {
					AnalyticSDKUtil.onEvent("watch.activity.enabled");
				}

			} else if (key.equals("inactivity_reminder")) {
				// Value is a number of seconds stored as a string; "0" (also the default) disables
				// the reminder, any other value enables it with that timeout, e.g. "600" sends
				// ENABLE with extra 600. Integer.parseInt throws on a non-numeric value.
				String timeoutSecondsString = sharedPreferences.getString(key, "0");
				int timeoutSecondsInt = Integer.parseInt(timeoutSecondsString);
				Intent intent = new Intent(mContext, InactivityReminderService.class);
				if (timeoutSecondsInt == 0) {
					intent.setAction("com.prinolix.watch.lifestyle.InactivityRemiderService.action.DISABLE_INACTIVITY_REMINDER");
				} else {
					intent.setAction("com.prinolix.watch.lifestyle.InactivityRemiderService.action.ENABLE_INACTIVITY_REMINDER");
					intent.putExtra("com.prinolix.watch.lifestyle.InactivityRemiderService.extra.TIMEOUT", timeoutSecondsInt);
					// The info dialog is shown each time a nonzero timeout is chosen.
					createInactivityReminderInfoDialog();
				}
				mContext.startService(intent);

			} else if (key.equals("activity_monitor_sensitivity")) {
				// Stored as a string like the other list values and parsed before sending; the
				// fallback is "50".
				String sensitivityString = sharedPreferences.getString(key, "50");
				int sensitivityInt = Integer.parseInt(sensitivityString);
				mCDLib.setActivityLevelSensitivity(sensitivityInt);

			} else if (key.equals("idle_scan_timeout")) {
				// Overrides the fixed value of 40 that registerCallbacks sets on each
				// registration.
				String timeoutString = sharedPreferences.getString(key, "40");
				int timeout = Integer.parseInt(timeoutString);
				mCDLib.setIdleScanTimeout(timeout);

			}
		}
	}

	@Override
	public void onConnectionStateChanged(CDPeripheral peripheral, CDConnectionState connectionState) {

		// Only CONNECTED counts as connected; any other state hides the time-format category.
		preferenceFragment.setUIForConnectionState(connectionState == CDConnectionState.CONNECTED ? true : false);

	}

	final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, String.format("received action %s", action));
			// Only matters when GMT mode is off, in which case setGMTState resets the time-zone
			// list to its default.
			preferenceFragment.setGMTState();
		}
	};

	private void createInactivityReminderInfoDialog() {
		// Skips showing the dialog while the activity is finishing, since a dialog attached to a
		// finishing activity can fail to show.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.inactivity_reminder).setMessage(R.string.inactivity_reminder_info)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Combines two switches into one device format: hour_format picks military versus standard,
	 * time_format adds the international variant. Example: hour_format true and time_format false
	 * gives MILITARY; both false gives STANDARD; both true gives MILITARY_INTERNATIONAL. Missing
	 * values default to true, so an empty store gives MILITARY_INTERNATIONAL. The local constants
	 * only index the switch below; setValueToTimeSettingsControll performs the reverse mapping.
	 */
	private void setTimeFormat(SharedPreferences sp) {
		final int MILITARY = 0;
		final int STANDARD = 1;
		final int MILITARY_INTERNATIONAL = 2;
		final int INTERNATIONAL = 3;
		int timeFormat = 0;
		boolean hourFormat = sp.getBoolean("hour_format", true);
		boolean timeFormatPrefs = sp.getBoolean("time_format", true);
		if (hourFormat) {
			if (!timeFormatPrefs) {
				timeFormat = MILITARY;
			} else {
				timeFormat = MILITARY_INTERNATIONAL;
			}
		} else {
			if (!timeFormatPrefs) {
				timeFormat = STANDARD;
			} else {
				timeFormat = INTERNATIONAL;
			}
		}
		switch (timeFormat) {
		case STANDARD:
			mCDLib.setTimeFormat(CDTimeFormat.STANDARD);
			break;
		case MILITARY:
			mCDLib.setTimeFormat(CDTimeFormat.MILITARY);
			break;
		case INTERNATIONAL:
			mCDLib.setTimeFormat(CDTimeFormat.INTERNATIONAL);
			break;
		case MILITARY_INTERNATIONAL:
			mCDLib.setTimeFormat(CDTimeFormat.MILITARY_INTERNATIONAL);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ENABLE_LIFESTYLE_REGISTRATION_REQUEST:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				startActivityForResult(intent, ENABLE_LIFESTYLE_UPDATE_USER_REQUEST);
			}
			break;

		case ENABLE_LIFESTYLE_UPDATE_USER_REQUEST:
			if (resultCode == RESULT_OK) {
				AnalyticSDKUtil.onEvent("watch.activity.enabled");
				preferenceFragment.setLifestyleAlerts(true);
				Intent intent = new Intent(mContext, LifeStyleActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Static nested fragment that holds references to the preferences defined in R.xml.preference
	 * and exposes methods the activity calls to match the UI to the device. It reaches the device
	 * only through the activity's static mCDLib and mResources, so its device-facing methods must
	 * not run before the service is bound.
	 */
	public static class DevicePreferenceFragment extends PreferenceFragment {
		private SwitchPreference timemodePreference;
		private SwitchPreference timeFormat;
		private SwitchPreference hourFormat;
		private PreferenceCategory time_format_category;
		private SwitchPreference lifestyleAlert;
		private PreferenceCategory lifeStyleCategory = null;
		private CustomListPreference customListPreference = null;
		private PreferenceCategory setCommandCategory;
		private ListPreference sedentaryReminderDialog = null;
		private ListPreference activitySensitivityDialog = null;
		private ListPreference commandList1 = null;
		private ListPreference commandList2 = null;
		private ListPreference commandList3 = null;
		private ListPreference commandList4 = null;
		private ListPreference commandList5 = null;
		private PreferenceCategory idleScanTimeoutCategory = null;
		private ListPreference idleScanTimeoutDialog = null;
		private PreferenceScreen preferenceScreen;
		private SwitchPreference alarmSetPref = null;
		Preferences prefs = null;
		private Preference lifeStyleProfile;
		/**
		 * Static and shared by command lists 1 to 3. It finds newValue's index among the entry
		 * values (0 if none match) and shows command_actions at that index, so the entry values
		 * must line up with that array. Example: if newValue equals the second entry value, the
		 * summary becomes command_actions[1].
		 */
		private static OnPreferenceChangeListener mCommandChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference listPreference = (ListPreference) preference;
				int id = 0;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (listPreference.getEntryValues()[i].equals(newValue.toString())) {
						id = i;
						break;
					}
				}
				preference.setSummary(mResources.getStringArray(R.array.command_actions)[id]);
				return true;
			}
		};

		private OnPreferenceClickListener mLifeStyleProfileChangeListener = new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				startActivity(intent);
				return true;
			}
		};

		/**
		 * Turning GMT mode off resets the time-zone list and summary to the default. Returning
		 * true always accepts the change, so the activity's listener then sends the new time
		 * source.
		 */
		private OnPreferenceChangeListener mTimemodeChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean timeMode = (Boolean.parseBoolean(newValue.toString()));
				if (!timeMode) {
					customListPreference.setDefaultGMTAndSummary();
				}
				return true;
			}
		};

		/**
		 * Turning on always shows the battery warning, but the change is accepted right away only
		 * when the logged-in user already has the required info; otherwise it returns false,
		 * leaving the switch off until the registration or user-info flow ends and
		 * setLifestyleAlerts(true) checks it. Turning off disables activity tracking and its note
		 * display on the device, then accepts the change.
		 */
		private OnPreferenceChangeListener mLifestyleChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean lifestyle = Boolean.parseBoolean(newValue.toString());
				if (lifestyle) {
					showBatteryWarningDialog();
					CDUser user = mCDLib.getLoggedInUser();
					if (!Util.hasRequiredActivityUserInfo(user)) {
						return false;
					}
				} else {
					mCDLib.enableActivity(false);
					mCDLib.enableActivityNoteDisplay(false);
				}
				return true;
			}

			// The dialog cannot be dismissed outside its buttons. OK branches three ways: no
			// logged-in user starts registration, an incomplete user opens UserInfoActivity, and a
			// complete user enables tracking at once. Cancel unchecks the switch, undoing a change
			// the listener may already have accepted.
			private void showBatteryWarningDialog() {
				if (!getActivity().isFinishing()) {
					AlertDialog.Builder batteryWarningDialog = new AlertDialog.Builder(getActivity());
					batteryWarningDialog.setTitle(R.string.battery_warning_title);
					batteryWarningDialog.setMessage(R.string.battery_warning_note);
					batteryWarningDialog.setCancelable(false);

					batteryWarningDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							CDUser user = mCDLib.getLoggedInUser();
							if (user == null) {
								handleEnableLifestyleUserNotRegistered();

							} else if (!Util.hasRequiredActivityUserInfo(user)) {
								Intent intent = new Intent(getActivity().getApplicationContext(), UserInfoActivity.class);
								getActivity().startActivityForResult(intent, ENABLE_LIFESTYLE_UPDATE_USER_REQUEST);
							} else {
								mCDLib.enableActivity(true);
								mCDLib.enableActivityNoteDisplay(true);
								showAcivityMonitorNote();

							}

						}
					});

					batteryWarningDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							lifestyleAlert.setChecked(false);
						}
					});
					AlertDialog dialog = batteryWarningDialog.create();
					dialog.show();
				}
			}

			// Uses the activity's static mContext rather than getActivity() to build this note
			// dialog; the OK button only closes it.
			private void showAcivityMonitorNote() {
				if (!mContext.isFinishing()) {
					new AlertDialog.Builder(mContext).setTitle(R.string.activity_monitor).setMessage(R.string.activity_note_message)
							.setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).create().show();
				}
			}

			// Offers registration for a user who is not logged in; Register starts NewUserActivity
			// for a result that the activity's onActivityResult continues.
			private void handleEnableLifestyleUserNotRegistered() {
				if (!getActivity().isFinishing()) {
					AlertDialog.Builder unregisteredDialogOn = new AlertDialog.Builder(getActivity());
					unregisteredDialogOn.setTitle(R.string.activity_monitor);
					unregisteredDialogOn.setMessage(R.string.unregistered_warning_message);
					unregisteredDialogOn.setCancelable(false);
					unregisteredDialogOn.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// user not logged in, show new user activity
							Intent newUserActivityIntent = new Intent(getActivity().getApplicationContext(), NewUserActivity.class);
							getActivity().startActivityForResult(newUserActivityIntent, ENABLE_LIFESTYLE_REGISTRATION_REQUEST);
						}
					});

					unregisteredDialogOn.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});
					AlertDialog dialog = unregisteredDialogOn.create();
					dialog.show();
				}
			}
		};

		public static DevicePreferenceFragment newInstance() {
			DevicePreferenceFragment f = new DevicePreferenceFragment();
			return f;
		}

		/**
		 * Shows the chosen entry's display text as the summary; same index lookup as the command
		 * listener, falling back to index 0 when nothing matches.
		 */
		private OnPreferenceChangeListener mSedentaryReminderChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference listPreference = (ListPreference) preference;
				int id = 0;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (listPreference.getEntryValues()[i].equals(newValue.toString())) {
						id = i;
						break;
					}
				}
				preference.setSummary(listPreference.getEntries()[id]);
				return true;
			}
		};

		/**
		 * Same lookup as the reminder listener, applied to the activity sensitivity list.
		 */
		private OnPreferenceChangeListener mActivitySensitivityChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference listPreference = (ListPreference) preference;
				int id = 0;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (listPreference.getEntryValues()[i].equals(newValue.toString())) {
						id = i;
						break;
					}
				}
				preference.setSummary(listPreference.getEntries()[id]);
				return true;
			}
		};

		/**
		 * Same lookup, applied to the idle scan timeout list.
		 */
		private OnPreferenceChangeListener mIdleScanTimeoutChangeListener = new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference listPreference = (ListPreference) preference;
				int id = 0;
				for (int i = 0; i < listPreference.getEntryValues().length; i++) {
					if (listPreference.getEntryValues()[i].equals(newValue.toString())) {
						id = i;
						break;
					}
				}
				preference.setSummary(listPreference.getEntries()[id]);
				return true;
			}
		};

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// With readAgain false, XML defaults are written only the first time, so the stored
			// values read below and by the activity are filled.
			PreferenceManager.setDefaultValues(getActivity(), R.xml.preference, false);
			addPreferencesFromResource(R.xml.preference);

			prefs = Preferences.getInstance(getActivity());

			preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
			time_format_category = (PreferenceCategory) findPreference("time_format_category");
			timemodePreference = (SwitchPreference) findPreference("set_time_mode");
			hourFormat = (SwitchPreference) findPreference("hour_format");
			timeFormat = (SwitchPreference) findPreference("time_format");
			lifeStyleCategory = (PreferenceCategory) findPreference("lifeStyle_category");
			lifestyleAlert = (SwitchPreference) findPreference("set_on_lifestyle");
			lifeStyleProfile = findPreference("lifestyle_profile");
			// Opens UserInfoActivity directly, outside the lifestyle enable flow, so no result is
			// returned.
			lifeStyleProfile.setOnPreferenceClickListener(mLifeStyleProfileChangeListener);
			customListPreference = (CustomListPreference) findPreference("time_zones");
			sedentaryReminderDialog = (ListPreference) findPreference("inactivity_reminder");
			activitySensitivityDialog = (ListPreference) findPreference("activity_monitor_sensitivity");
			commandList1 = (ListPreference) findPreference("set_command_1");
			commandList2 = (ListPreference) findPreference("set_command_2");
			commandList3 = (ListPreference) findPreference("set_command_3");
			commandList4 = (ListPreference) findPreference("set_command_4");
			commandList5 = (ListPreference) findPreference("set_command_5");
			setCommandCategory = (PreferenceCategory) findPreference("set_command_category");
			idleScanTimeoutDialog = (ListPreference) findPreference("idle_scan_timeout");
			idleScanTimeoutCategory = (PreferenceCategory) findPreference("scan_timeout_category");
			alarmSetPref = (SwitchPreference) findPreference("set_on_alarm_alarm");

			timemodePreference.setOnPreferenceChangeListener(mTimemodeChangeListener);
			lifestyleAlert.setOnPreferenceChangeListener(mLifestyleChangeListener);
			sedentaryReminderDialog.setOnPreferenceChangeListener(mSedentaryReminderChangeListener);
			activitySensitivityDialog.setOnPreferenceChangeListener(mActivitySensitivityChangeListener);
			// Command lists 4 and 5 get no change listener; their summaries are set in
			// setSummaryTextofCommands.
			commandList1.setOnPreferenceChangeListener(mCommandChangeListener);
			commandList2.setOnPreferenceChangeListener(mCommandChangeListener);
			commandList3.setOnPreferenceChangeListener(mCommandChangeListener);

			idleScanTimeoutDialog.setOnPreferenceChangeListener(mIdleScanTimeoutChangeListener);
			// Initial summaries show the entry matching the stored value; later updates come from
			// the change listeners.
			sedentaryReminderDialog.setSummary(sedentaryReminderDialog.getEntry());
			activitySensitivityDialog.setSummary(activitySensitivityDialog.getEntry());
			idleScanTimeoutDialog.setSummary(idleScanTimeoutDialog.getEntry());
			setSummaryTextofTimezone();

		}

		/**
		 * In GMT mode the summary shows the saved selection; otherwise the list is reset to its
		 * default.
		 */
		private void setSummaryTextofTimezone() {
			if (timemodePreference.isChecked()) {
				customListPreference.setSelectedGMTSummary();
			} else {
				customListPreference.setDefaultGMTAndSummary();
			}
		}

		public void setGMTState() {
			if (!timemodePreference.isChecked()) {
				customListPreference.setDefaultGMTAndSummary();
			}
		}

		/**
		 * Enables activity tracking on the device and checks the switch; the activity calls this
		 * when the user-info step ends with OK.
		 */
		public void setLifestyleAlerts(boolean on) {
			mCDLib.enableActivity(on);
			lifestyleAlert.setChecked(on);

		}

		@Override
		public void onResume() {
			super.onResume();

		}

		/**
		 * Reads the version, settings and active peripheral in one pass, then updates the
		 * activity-monitor and time-format sections.
		 */
		public void setUIForConnectionState(boolean connected) {

			CDPeripheralVersion peripheralVersion = mCDLib.getVersionForConnectedPeripheral();
			CDSettings settings = mCDLib.getSettings();
			CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();
			setActivityMonitorUI(peripheralVersion, settings);
			setTimeFormatUIForConnectionState(connected, peripheralVersion, cdPeripheral);
		}

		/**
		 * Brings the switch in line with the device's activity-monitor setting. The category is
		 * shown when no version is known, and otherwise only when the version supports the
		 * monitor.
		 */
		private void setActivityMonitorUI(CDPeripheralVersion peripheralVersion, CDSettings settings) {
			if (settings.isActivityMonitorEnabled() != lifestyleAlert.isChecked()) {
				lifestyleAlert.setChecked(settings.isActivityMonitorEnabled() ? true : false);
			}
			if (peripheralVersion != null) {
				if (Util.isDeviceSupportingActivityMonitor(peripheralVersion)) {
					preferenceScreen.addPreference(lifeStyleCategory);
				} else {
					preferenceScreen.removePreference(lifeStyleCategory);
				}

			} else {
				preferenceScreen.addPreference(lifeStyleCategory);

			}
		}

		/**
		 * When connected the category and both switches are added first, then pruned by hardware:
		 * Nordic peripherals keep the category only if Util allows time settings for that version;
		 * non-Nordic ones need hardware major revision 2. For those, timeFormat is removed for the
		 * two listed hardware revision strings, and hourFormat when the software subminor revision
		 * is below 68. Disconnected hides the whole category.
		 */
		private void setTimeFormatUIForConnectionState(boolean connected, CDPeripheralVersion peripheralVersion,
				CDPeripheral cdPeripheral) {
			if (connected) {
				preferenceScreen.addPreference(time_format_category);
				time_format_category.addPreference(timeFormat);
				time_format_category.addPreference(hourFormat);
				if (cdPeripheral.isNordic()) {
					if (!Util.isTimeSettingsSupportedInNordic(peripheralVersion)) {
						preferenceScreen.removePreference(time_format_category);
					}
				} else if (peripheralVersion.getHWRevisionMajor() != 2) {
					preferenceScreen.removePreference(time_format_category);
				} else {
					if (peripheralVersion.getHWRevision().equals("02_00_0000")
							|| peripheralVersion.getHWRevision().equals("02_00_0001")) {
						time_format_category.removePreference(timeFormat);
					}
					if (peripheralVersion.getSWRevisionSubminor() < 68) {
						time_format_category.removePreference(hourFormat);
					}
				}
				// Runs even after the category has been removed, so stored values still follow the
				// device.
				setValueToTimeSettingsControll();
			} else {
				preferenceScreen.removePreference(time_format_category);
			}
		}

		/**
		 * Copies the connected peripheral's time source, zone and format into the controls,
		 * mapping format back the reverse of setTimeFormat: STANDARD is both off, MILITARY is hour
		 * on, INTERNATIONAL is time on, MILITARY_INTERNATIONAL is both on, and any other value
		 * falls back to both off. setChecked stores the value, so a change here also reaches the
		 * activity's onSharedPreferenceChanged.
		 */
		private void setValueToTimeSettingsControll() {
			CDPeripheralSettings peripheralSettings = mCDLib.getSettingsForConnectedPeripheral();
			Log.d(TAG, "Default time mode for connected peripheral: " + peripheralSettings.getTimeSource());
			Log.d(TAG, "Default time format for connected peripheral: " + peripheralSettings.getTimeFormat());
			if (peripheralSettings.getTimeSource().equals(CDEnums.CDTimeSource.GMT)) {
				timemodePreference.setChecked(true);
			} else {
				timemodePreference.setChecked(false);
			}
			customListPreference.setValue(peripheralSettings.getTimezoneId());
			switch (peripheralSettings.getTimeFormat()) {
			case STANDARD:
				hourFormat.setChecked(false);
				timeFormat.setChecked(false);
				break;
			case MILITARY:
				hourFormat.setChecked(true);
				timeFormat.setChecked(false);
				break;
			case INTERNATIONAL:
				hourFormat.setChecked(false);
				timeFormat.setChecked(true);
				break;
			case MILITARY_INTERNATIONAL:
				hourFormat.setChecked(true);
				timeFormat.setChecked(true);
				break;
			default:
				hourFormat.setChecked(false);
				timeFormat.setChecked(false);
				break;

			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// PreferenceFragment binds to a ListView with id android.R.id.list, so this custom
			// layout must contain one.
			View v = inflater.inflate(R.layout.device_pref_fragment, container, false);
			return v;
		}

		/**
		 * Removes the idle scan timeout category each time it is called, so the list is not shown.
		 */
		public void setUIForScanTimeout() {
			preferenceScreen.removePreference(idleScanTimeoutCategory);
		}

		/**
		 * Two layouts: when Util.setExtraCommand holds, all five commands are shown with fixed
		 * summaries and disabled. Otherwise lists 4 and 5 are removed and lists 1 to 3 show
		 * command_actions at their stored numeric value. Null preferences are caught and logged,
		 * so a missing list skips the rest of that branch.
		 */
		private void setSummaryTextofCommands() {

			CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();
			if ((Util.setExtraCommand(cdPeripheral))) {
				try {
					setCommandCategory.addPreference(commandList4);
					setCommandCategory.addPreference(commandList5);
					commandList1.setSummary(R.string.camera);
					commandList2.setSummary(R.string.device_settings_press_find_android);
					commandList3.setSummary(R.string.play_pause);
					commandList4.setSummary(R.string.play_prev_track);
					commandList5.setSummary(R.string.play_next_track);

					commandList1.setEnabled(false);
					commandList2.setEnabled(false);
					commandList3.setEnabled(false);
					commandList4.setEnabled(false);
					commandList5.setEnabled(false);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} else {
				try {
					setCommandCategory.removePreference(commandList4);
					setCommandCategory.removePreference(commandList5);
					int commandList1Value, commandList2Value, commandList3Value;
					String commandActions[] = mResources.getStringArray(R.array.command_actions);
					try {
						commandList1Value = Integer.parseInt(commandList1.getValue());
						commandList2Value = Integer.parseInt(commandList2.getValue());
						commandList3Value = Integer.parseInt(commandList3.getValue());
					} catch (NumberFormatException e) {
						commandList1Value = commandList1.getValue().equals("Find my phone") ? 1 : 0;
						commandList1.setValue(String.valueOf(commandList1Value));
						commandList2Value = commandList2.getValue().equals("Not assigned") ? 0 : 1;
						commandList2.setValue(String.valueOf(commandList2Value));
						commandList3Value = commandList3.getValue().equals("Find my phone") ? 1 : 0;
						commandList3.setValue(String.valueOf(commandList3Value));
					}
					// Each value is used as an index into command_actions, so stored values must
					// be within that array's bounds.
					commandList1.setSummary(commandActions[commandList1Value]);
					commandList2.setSummary(commandActions[commandList2Value]);
					commandList3.setSummary(commandActions[commandList3Value]);

				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * When Util.setAlarmDisabled holds for the active peripheral, the alarm switch is forced
		 * off and greyed out; otherwise it is re-enabled and keeps its stored state.
		 */
		public void setPrefEnableDisable() {
			CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();
			if (Util.setAlarmDisabled(cdPeripheral)) {
				alarmSetPref.setChecked(false);
				alarmSetPref.setEnabled(false);
			} else {
				alarmSetPref.setEnabled(true);
			}
		}

	}

}
