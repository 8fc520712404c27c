/*
 * A demo screen that sends test alerts and battery levels to the connected watch through mCDLib,
 * with each button working as an on/off toggle. Each alert button has a static boolean flag that
 * records whether its demo is active. Its click handler sends the on or off command, turns the
 * button gray or black, and flips the flag; most alert handlers do this through sendAlert.
 * setClearAllUIState replays a click on every active button to switch everything off.
 * Storage-dependent actions request permission on Marshmallow and above, then resume in
 * onRequestPermissionsResult; these actions are dumping activity data to CSV files and starting a
 * logcat capture.
 */
package com.prinolix.watch.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.prinolix.watch.R;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.api.utilities.DevInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DemoModeActivity extends BaseActivityCDLibUsers implements ICDServiceCallbacks_v2.OnActivityDataChangedListener {
	/**
	 * Built from the runtime class, so a subclass would log under its own simple name.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Sent as the battery percentage when either battery toggle is switched off, not a measured
	 * value.
	 */
	public static final int FULL_BATT = 99;
	/**
	 * Percentages sent by the low (20) and critical (10) battery toggles respectively.
	 */
	private final int LOW_BATT = 20;
	private final int CRITICAL_BATT = 10;

	private Context mContext;

	/**
	 * Static so the static setClearAllUIState can reach them; every onCreate reassigns them to the
	 * views of the instance being created.
	 */
	private static ImageButton notif;
	private static ImageButton notifHigh;
	private static ImageButton batteryLow;
	private static ImageButton batteryCritical;
	private static ImageButton privateNotif;
	private static ImageButton social;
	private static ImageButton alarm;
	private static ImageButton calendar;
	private static ImageButton email;
	private static ImageButton call;
	private static ImageButton missedCall;

	private static Button clearAll;
	private static Button dumpActivityData;
	private static Button generateActivityData;
	private static Button generateAdbLogs;
	private static LinearLayout generateAdbLogsLayout;

	/**
	 * Request codes handed to requestPermissions so onRequestPermissionsResult can tell whether to
	 * resume the data dump or the log capture.
	 */
	private static final int PERMISSION_STORAGE_DUMP_ACTIVITY_DATA = 1;
	private static final int PERMISSION_STORAGE_GEN_ADB_LOGS = 2;

	/**
	 * One flag per toggle button, true while that demo is active on the watch and its button is
	 * gray; static, so setClearAllUIState can read them and they outlive a single instance.
	 */
	private static boolean bNotif = false;
	private static boolean bNotifHigh = false;
	private static boolean bBatteryLow = false;
	private static boolean bBatteryCritical = false;
	private static boolean bPrivateNotif = false;
	private static boolean bSocial = false;
	private static boolean bAlarm = false;
	private static boolean bCalendar = false;
	private static boolean bEmail = false;
	private static boolean bCall = false;
	private static boolean bMissedCall = false;
	/**
	 * Null until createGenerateFakeActivityProgressDialog runs; afterwards the fake-data progress
	 * callback updates it.
	 */
	private ProgressDialog mGenerateFakeActivityProgressDialog;

	/**
	 * Delivered once registerCallbacks has registered this activity with mCDLib; it only logs the
	 * data.
	 */
	@Override
	public void onActivityDataChanged(CDUserActivityData activityData) {
		Log.d(TAG, "New activity data" + activityData.toString());
	}

	/**
	 * First click sends a mild immediate alert and grays the button; the next sends NO_ALERT and
	 * restores black.
	 */
	View.OnClickListener hNotif = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click low alert");
			if (bNotif == false) {
				mCDLib.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_MILD_ALERT);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bNotif = true;
			} else {
				mCDLib.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bNotif = false;
			}
		}
	};

	/**
	 * Same toggle as hNotif at HIGH_ALERT, with its own flag; both turn off with the same NO_ALERT
	 * level.
	 */
	View.OnClickListener hNotifHigh = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click notif");
			if (bNotifHigh == false) {
				Log.d("demo", "demo mode click notif" + " false");
				mCDLib.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_HIGH_ALERT);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bNotifHigh = true;
			} else {
				Log.d("demo", "demo mode click notif" + " true");
				mCDLib.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bNotifHigh = false;
			}
		}
	};

	/**
	 * Sends LOW_BATT (20) as the battery percentage; the second click sends FULL_BATT (99).
	 */
	View.OnClickListener hBatteryLow = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click batteryLow");
			if (bBatteryLow == false) {
				mCDLib.sendBatteryPercentageToPeripheral(LOW_BATT);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bBatteryLow = true;
			} else {
				mCDLib.sendBatteryPercentageToPeripheral(FULL_BATT);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bBatteryLow = false;
			}
		}
	};

	/**
	 * Sends CRITICAL_BATT (10); switching off sends FULL_BATT (99), and only this toggle's flag is
	 * cleared.
	 */
	View.OnClickListener hBatteryCritical = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click batteryCritical");
			if (bBatteryCritical == false) {
				mCDLib.sendBatteryPercentageToPeripheral(CRITICAL_BATT);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bBatteryCritical = true;
			} else {
				mCDLib.sendBatteryPercentageToPeripheral(FULL_BATT);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bBatteryCritical = false;
			}
		}
	};

	/**
	 * Category 5 selects PRIVATE_ALERT in sendAlert, which returns the new on/off state that is
	 * stored back into the flag.
	 */
	View.OnClickListener hPrivateNotif = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click privateNotif");
			bPrivateNotif = sendAlert(v, bPrivateNotif, (byte) 5, getString(R.string.demo_notif_arrived), getString(R.string.demo_sms),
					"", "");
		}
	};

	/**
	 * Category 9 selects SOCIAL_ALERT in sendAlert.
	 */
	View.OnClickListener hSocial = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click social");
			bSocial = sendAlert(v, bSocial, (byte) 9, getString(R.string.demo_notif_arrived), getString(R.string.notification_social), "",
					"");
		}
	};

	/**
	 * Category -4 selects ALARM_ALERT; sendAlert passes a null message for this category in both
	 * directions.
	 */
	View.OnClickListener hAlarm = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click alarm");
			bAlarm = sendAlert(v, bAlarm, (byte) -4, getString(R.string.demo_alarm), "", "", "");
		}
	};

	/**
	 * Category 7 selects SCHEDULE_ALERT, and the current time goes in the time field.
	 */
	View.OnClickListener hCalendar = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click calendar");

			Date dateFormat = new Date();
			// Two-digit day, month and year followed by 24-hour time, in the device's default time
			// zone.
			String currTime = new SimpleDateFormat("dd/MM/yy HH:mm").format(dateFormat);
			bCalendar = sendAlert(v, bCalendar, (byte) 7, getString(R.string.demo_schedule), getString(R.string.pref_event), currTime,
					"");
		}
	};

	/**
	 * Category 1 selects EMAIL_ALERT, stamped with the current time like the calendar demo.
	 */
	View.OnClickListener hEmail = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click email");
			Date dateFormat = new Date();
			String currTime = new SimpleDateFormat("dd/MM/yy HH:mm").format(dateFormat);
			bEmail = sendAlert(v, bEmail, (byte) 1, getString(R.string.demo_email), getString(R.string.demo_email_title), currTime, "");
		}
	};

	/**
	 * Category 3 selects INCOMING_CALL_ALERT. When the active peripheral reports isNordic(), a
	 * fixed digit string goes as the number and demo_call_title as the name. Otherwise demo_call
	 * goes as the number with an empty name.
	 */
	View.OnClickListener hCall = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click call");
			String number = getString(R.string.demo_call);
			String name = "";
			String sms = "";

			// A null mCDLib or no active peripheral falls through to the default content below.
			if (mCDLib != null) {
				CDPeripheral aPeripheral = mCDLib.getActivePeripheral();

				if (aPeripheral != null && aPeripheral.isNordic()) {
					number = "0123456789";
					name = getString(R.string.demo_call_title);
					bCall = sendAlert(v, bCall, (byte) 3, number, name, sms, "");
					// Returning here stops the default send below from toggling the flag a second
					// time on the same click.
					return;
				}
			}

			bCall = sendAlert(v, bCall, (byte) 3, number, name, sms, "");
		}
	};

	/**
	 * Category 4 selects MISSED_CALL_ALERT. On an isNordic() peripheral the number is empty, the
	 * name is demo_missed_call and the current time is sent. Otherwise demo_missed_call goes as
	 * the number with an empty time.
	 */
	View.OnClickListener hMissedCall = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode click missed call");
			String number = getString(R.string.demo_missed_call);
			String name = "";
			String sms = "";
			if (mCDLib != null) {
				CDPeripheral aPeripheral = mCDLib.getActivePeripheral();

				if (aPeripheral != null && aPeripheral.isNordic()) {
					Date dateFormat = new Date();
					String currTime = new SimpleDateFormat("dd/MM/yy HH:mm").format(dateFormat);
					number = "";
					name = getString(R.string.demo_missed_call);
					bMissedCall = sendAlert(v, bMissedCall, (byte) 4, number, name, currTime, "");
					// Returning keeps the fallback send from flipping bMissedCall back.
					return;
				}
			}

			bMissedCall = sendAlert(v, bMissedCall, (byte) 4, number, name, sms, "");
		}
	};

	View.OnClickListener hClearAll = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("demo", "demo mode clear all");
			setClearAllUIState();
		}
	};

	/**
	 * Runtime permission is requested only from Marshmallow up, because earlier versions grant it
	 * at install. When a request is made, the dump resumes in onRequestPermissionsResult only if
	 * it is granted.
	 */
	View.OnClickListener hDumpActivityData = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (DevInfo.isMarshmallowOrAbove()) {
				if (!isStorageGranted()) {
					ActivityCompat.requestPermissions(DemoModeActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSION_STORAGE_DUMP_ACTIVITY_DATA);
				} else {
					dumpActivityData();
				}
			} else {
				dumpActivityData();
			}
		}
	};

	/**
	 * Requests fake activity data covering the last 35 days and opens a progress dialog for it.
	 */
	View.OnClickListener hGenerateActivityData = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar now = Calendar.getInstance();
			// Zeroes the time of day so the range starts at local midnight; this set call leaves
			// milliseconds as they were, and the division by 1000 below drops them.
			now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// DAY_OF_YEAR arithmetic keeps local wall-clock time, so going back spans 35 × 86,400
			// = 3,024,000 seconds unless a daylight-saving change falls between.
			now.add(Calendar.DAY_OF_YEAR, -35);
			// Unix seconds as an int, the same unit getFormattedTimestamp reads back.
			int minDate = (int) (now.getTimeInMillis() / 1000);
			int additionalSeconds = 0;

			// Progress is reported to onGenerateFakeActivityDataResultCallback, which drives the
			// dialog created next.
			mCDLib.generateFakeActivityData(onGenerateFakeActivityDataResultCallback, minDate, additionalSeconds);
			createGenerateFakeActivityProgressDialog();
		}
	};

	/**
	 * Same permission gate as hDumpActivityData, resuming generateADBLogs after a grant.
	 */
	View.OnClickListener hGenerateAdbLogs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (DevInfo.isMarshmallowOrAbove()) {
				if (!isStorageGranted()) {
					ActivityCompat.requestPermissions(DemoModeActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSION_STORAGE_GEN_ADB_LOGS);
				} else {
					generateADBLogs();
				}
			} else {
				generateADBLogs();
			}
		}
	};

	/**
	 * Receives the watch's raw entries and splits them by measurement source into two CSV files in
	 * the external storage root, each with its own header but the same columns.
	 */
	private ICDServiceCallbacks_v2.OnActivityDataCallback rawActivityDataCallback = new ICDServiceCallbacks_v2.OnActivityDataCallback() {
		@Override
		public void onActivityData(List<CDUserActivityData> activityData) {
			Log.d(TAG, String.format("Raw activity data received, %d entries", activityData.size()));
			Calendar now = Calendar.getInstance();
			// File-name stamp in year-month-day_hour:minute:second form; Calendar months are
			// zero-based, hence the +1.
			String nowStr = String.format("%04d-%02d-%02d_%02d:%02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

			File watchFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), nowStr + "_raw_watch.csv");
			File phoneFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), nowStr + "_raw_phone.csv");

			try {
				// Both files are opened before any writing; if opening or writing throws, the
				// trace is printed and the remaining entries are not written.
				BufferedOutputStream outputStreamWatch = new BufferedOutputStream(new FileOutputStream(watchFile));
				BufferedOutputStream outputStreamPhone = new BufferedOutputStream(new FileOutputStream(phoneFile));

				// getBytes uses the platform default charset.
				outputStreamWatch.write(getActivityFileHeaderWatch().getBytes());
				outputStreamPhone.write(getActivityFileHeaderPhone().getBytes());
				for (CDUserActivityData rawData : activityData) {
					// Every other source, including unknown ones, goes to the phone file.
					if (rawData.getMeasurementSource() == CDUserActivityData.MEASUREMENT_SOURCE_WATCH) {
						outputStreamWatch.write(getActivityFileRow(rawData).getBytes());
					} else {
						outputStreamPhone.write(getActivityFileRow(rawData).getBytes());
					}
				}

				// Closing flushes the buffered rows to disk; without it the tail of each file
				// could be lost.
				outputStreamWatch.close();
				outputStreamPhone.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The percentage goes straight onto the dialog, whose max is 100. At 100 or more the dialog is
	 * dismissed, unless the activity is finishing.
	 */
	private ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback onGenerateFakeActivityDataResultCallback = new ICDServiceCallbacks_v2.OnGenerateFakeActivityDataResultCallback() {
		@Override
		public void onGenerateFakeActivityDataProgress(int percentage) {
			mGenerateFakeActivityProgressDialog.setProgress(percentage);
			if (percentage >= 100 && !DemoModeActivity.this.isFinishing()) {
				mGenerateFakeActivityProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Writes every entry to one combined CSV, adding source, extended-info and watch-address
	 * columns to the basic row.
	 */
	private ICDServiceCallbacks_v2.OnActivityDataCallback activityDataCallback = new ICDServiceCallbacks_v2.OnActivityDataCallback() {
		@Override
		public void onActivityData(List<CDUserActivityData> activityData) {
			Log.d(TAG, String.format("Activity data received, %d entries", activityData.size()));

			Calendar now = Calendar.getInstance();
			String nowStr = String.format("%04d-%02d-%02d_%02d:%02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

			File fileCombined = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), nowStr + "_combined.csv");

			try {
				// Any FileNotFoundException or IOException is printed and the remaining entries
				// are skipped.
				BufferedOutputStream outputStreamCombined = new BufferedOutputStream(new FileOutputStream(fileCombined));

				outputStreamCombined.write(getActivityFileHeaderCombined().getBytes());
				for (CDUserActivityData entry : activityData) {
					outputStreamCombined.write(getExtendedActivityFileRow(entry).getBytes());
				}
				outputStreamCombined.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Attaches the toggle listeners to the alert buttons and subscribes to activity-data changes.
	 * It dereferences the static button fields, so onCreate must have assigned them first.
	 */
	@Override
	public void registerCallbacks() {
		notif.setOnClickListener(hNotif);
		notifHigh.setOnClickListener(hNotifHigh);
		batteryLow.setOnClickListener(hBatteryLow);
		batteryCritical.setOnClickListener(hBatteryCritical);
		privateNotif.setOnClickListener(hPrivateNotif);
		social.setOnClickListener(hSocial);
		alarm.setOnClickListener(hAlarm);
		calendar.setOnClickListener(hCalendar);
		email.setOnClickListener(hEmail);
		call.setOnClickListener(hCall);
		missedCall.setOnClickListener(hMissedCall);
		mCDLib.registerOnActivityDataChangeListener(this);

	}

	/**
	 * Clears any immediate alert left on, then stops listening for activity data. The other alert
	 * categories and the flags are not reset here.
	 */
	@Override
	public void unregisterCallbacks() {
		mCDLib.sendImmediateAlertToPeripheral(CDEnums.CDImmediateAlertLevel.IMMEDIATE_ALERT_NO_ALERT);
		mCDLib.unregisterOnActivityDataChangeListener(this);
	}

	/**
	 * Binds every control. Only Clear All gets its listener here; the alert buttons get theirs in
	 * registerCallbacks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.demo_mode_activity);
		mContext = this;

		notif = (ImageButton) findViewById(R.id.notif);
		notifHigh = (ImageButton) findViewById(R.id.notifHigh);
		batteryLow = (ImageButton) findViewById(R.id.batteryLow);
		batteryCritical = (ImageButton) findViewById(R.id.batteryCritical);
		privateNotif = (ImageButton) findViewById(R.id.privateNotif);
		social = (ImageButton) findViewById(R.id.social);
		alarm = (ImageButton) findViewById(R.id.alarm);
		calendar = (ImageButton) findViewById(R.id.calendar);
		email = (ImageButton) findViewById(R.id.email);
		call = (ImageButton) findViewById(R.id.call);
		missedCall = (ImageButton) findViewById(R.id.missedCall);
		clearAll = (Button) findViewById(R.id.clearAll);
		dumpActivityData = (Button) findViewById(R.id.dumpActivityData);
		generateActivityData = (Button) findViewById(R.id.generateActivityData);
		generateAdbLogs = (Button) findViewById(R.id.generateadblogs);
		generateAdbLogsLayout = (LinearLayout) findViewById(R.id.generateadblogslayout);

		clearAll.setOnClickListener(hClearAll);

		// The log, fake-data and dump controls start hidden.
		generateAdbLogsLayout.setVisibility(View.GONE);
		generateActivityData.setVisibility(View.GONE);
		dumpActivityData.setVisibility(View.GONE);
	}

	/**
	 * Analytics start and stop are paired with the visible lifecycle through onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticSDKUtil.onActivityStart(this, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticSDKUtil.onActivityStop(this, this);
	}

	/**
	 * Static entry point for switching off every active demo. It works through the static view
	 * fields and their listeners, so an instance must have been created and registered.
	 */
	public static void clearWatchForAllDemoNotifications() {
		setClearAllUIState();
	}

	/**
	 * Resumes the action that requested storage only when the first result is granted. An empty
	 * result array, as Android returns for an interrupted request, runs nothing, and unknown codes
	 * go straight to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_STORAGE_DUMP_ACTIVITY_DATA:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				dumpActivityData();
			}
			break;
		case PERMISSION_STORAGE_GEN_ADB_LOGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				generateADBLogs();
			}
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private boolean isStorageGranted() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Issues two independent requests, each with its own callback and files. One dump can
	 * therefore yield a combined file and a watch/phone pair with different second stamps.
	 */
	private void dumpActivityData() {
		mCDLib.getActivityData(activityDataCallback, 0, 0);
		mCDLib.getRawWatchActivityData(rawActivityDataCallback);
	}

	/**
	 * Starts a separate logcat process that writes time-stamped lines to a fixed file in the
	 * external storage root. exec returns without waiting, and the Process is not kept.
	 */
	private void generateADBLogs() {
		final String filename = "CONNECTED_WATCH_ADB_LOG.txt";

		File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), filename);
		try {
			Runtime.getRuntime().exec("logcat -v time -f " + outputFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the same fixed path that generateADBLogs writes to.
	 */
	private boolean checkLogsExist() {
		final String filename = "CONNECTED_WATCH_ADB_LOG.txt";

		File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), filename);
		return outputFile.exists();
	}

	// Toggles the demo alert of the given category on the watch and returns the new state
	private boolean sendAlert(View v, boolean bCategory, byte alertCategory, String message, String title, String time, String subtitle) {
		// Switching on passes 1 and the message; switching off passes 0 and a null message for the
		// same alert type, and the button turns black. A category outside the switch sends nothing
		// and returns the flag unchanged. For example, hEmail with bEmail false hits case 1, grays
		// the button and returns true.
		Log.d(TAG, String.format("Demo category %s with flag set to %s and message %s", alertCategory, bCategory, message));
		if (!bCategory) {
			switch (alertCategory) {
			// Alarm is the one category that sends a null message even when switching on.
			case -4:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.ALARM_ALERT, null, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 1:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.EMAIL_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 3:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.INCOMING_CALL_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 4:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.MISSED_CALL_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 5:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.PRIVATE_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 7:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SCHEDULE_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			case 9:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SOCIAL_ALERT, message, 1, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.gray));
				bCategory = true;
				break;
			}
		} else {
			switch (alertCategory) {
			case -4:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.ALARM_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 1:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.EMAIL_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 3:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.INCOMING_CALL_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 4:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.MISSED_CALL_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 5:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.PRIVATE_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 7:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SCHEDULE_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			case 9:
				mCDLib.sendAlertToPeripheral(CDEnums.CDAlertType.SOCIAL_ALERT, null, 0, title, time, subtitle);
				v.setBackgroundColor(getResources().getColor(R.color.black));
				bCategory = false;
				break;
			}
		}
		return bCategory;
	}

	/**
	 * For each active flag, performClick runs that button's listener, which sends the off command,
	 * turns the button black and clears the flag, so one pass leaves every flag false. If
	 * registerCallbacks has not attached the listeners, the click does nothing and the flag stays
	 * true.
	 */
	private static void setClearAllUIState() {
		if (bNotif) {
			notif.performClick();
			notif.setPressed(true);
			notif.invalidate();
		}
		if (bNotifHigh) {
			notifHigh.performClick();
			notifHigh.setPressed(true);
			notifHigh.invalidate();
		}
		if (bBatteryLow) {
			batteryLow.performClick();
			batteryLow.setPressed(true);
			batteryLow.invalidate();
		}
		if (bBatteryCritical) {
			batteryCritical.performClick();
			batteryCritical.setPressed(true);
			batteryCritical.invalidate();
		}
		if (bPrivateNotif) {
			privateNotif.performClick();
			privateNotif.setPressed(true);
			privateNotif.invalidate();
		}
		if (bSocial) {
			social.performClick();
			social.setPressed(true);
			social.invalidate();
		}
		if (bAlarm) {
			alarm.performClick();
			alarm.setPressed(true);
			alarm.invalidate();
		}
		if (bCalendar) {
			calendar.performClick();
			calendar.setPressed(true);
			calendar.invalidate();
		}
		if (bEmail) {
			email.performClick();
			email.setPressed(true);
			email.invalidate();
		}
		if (bCall) {
			call.performClick();
			call.setPressed(true);
			call.invalidate();
		}
		if (bMissedCall) {
			missedCall.performClick();
			missedCall.setPressed(true);
			missedCall.invalidate();
		}
	}

	/**
	 * Column order must match getActivityFileRow; the phone header differs only in its title line.
	 */
	private String getActivityFileHeaderWatch() {
		return "WATCH DATA" + "\n" + "DATE/TIME,REST [sec],LOW [sec],HIGH [sec],STEPS" + "\n";
	}

	private String getActivityFileHeaderPhone() {
		return "PHONE DATA" + "\n" + "DATE/TIME,REST [sec],LOW [sec],HIGH [sec],STEPS" + "\n";
	}

	/**
	 * Adds three columns, and their order must match getExtendedActivityFileRow.
	 */
	private String getActivityFileHeaderCombined() {
		return "COMBINED DATA" + "\n" + "DATE/TIME,REST [sec],LOW [sec],HIGH [sec],STEPS,SOURCE,INFO,WATCH ADDRESS" + "\n";
	}

	/**
	 * The LOW column is filled from getSecMediumActivity. For example, 1200, 300 and 60 seconds
	 * with 842 steps give the row timestamp,1200,300,60,842.
	 */
	private String getActivityFileRow(CDUserActivityData info) {
		return String.format("%s,%d,%d,%d,%d\n", getFormattedTimestamp(info.getTimestamp()), info.getSecRest(), info.getSecMediumActivity(),
				info.getSecHighActivity(), info.getSteps());
	}

	/**
	 * Codes that the two lookups do not recognise become empty fields, which leaves adjacent
	 * commas in the row.
	 */
	private String getExtendedActivityFileRow(CDUserActivityData info) {
		return String.format("%s,%d,%d,%d,%d,%s,%s,%s\n", getFormattedTimestamp(info.getTimestamp()), info.getSecRest(), info.getSecMediumActivity(),
				info.getSecHighActivity(), info.getSteps(), getMeasurementSourceName(info.getMeasurementSource()),
				getExtendedDataName(info.getExtendedInfo()), info.getWatchAddress());
	}

	/**
	 * Unix seconds become local time in the default time zone. The cast to long comes before
	 * multiplying because an int times 1000 overflows once seconds exceed 2,147,483.
	 */
	private String getFormattedTimestamp(int secondsSinceEpoch) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis((long) secondsSinceEpoch * 1000);
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	/**
	 * Returns watch or phone, and an empty string for any other source code.
	 */
	private String getMeasurementSourceName(int measurementSource) {
		String name = "";

		switch (measurementSource) {
		case CDUserActivityData.MEASUREMENT_SOURCE_WATCH:
			name = "watch";
			break;
		case CDUserActivityData.MEASUREMENT_SOURCE_PHONE:
			name = "phone";
			break;
		}

		return name;
	}

	/**
	 * Only the EXTENDED_INFO_* codes have names; every other value gives an empty string.
	 */
	private String getExtendedDataName(int extendedData) {
		String name = "";

		switch (extendedData) {
		case CDUserActivityData.EXTENDED_INFO_NA:
			name = "na";
			break;
		case CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STARTED:
			name = "started";
			break;
		case CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED:
			name = "stopped";
			break;
		}

		return name;
	}

	/**
	 * Non-cancelable, with max 100 to match the percentage callback. It is assigned even when the
	 * activity is finishing and not shown, so later progress calls still have a dialog to update.
	 */
	private void createGenerateFakeActivityProgressDialog() {
		mGenerateFakeActivityProgressDialog = new ProgressDialog(mContext);
		mGenerateFakeActivityProgressDialog.setMax(100);
		mGenerateFakeActivityProgressDialog.setTitle(R.string.generating_activity_data);
		mGenerateFakeActivityProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mGenerateFakeActivityProgressDialog.setCancelable(false);
		if (!isFinishing()) {
			mGenerateFakeActivityProgressDialog.show();
		}
	}

}
