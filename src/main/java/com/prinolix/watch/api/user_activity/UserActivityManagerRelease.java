/*
 * Tracks the user's activity from phone activity-recognition updates, the phone step counter and
 * watch reports, and stores each reporting interval as a record in a database. Time spent in each
 * phone activity type is added to mPhoneActivityMs by addMsForType, measured with a nanoTime
 * timer. putTogetherActivityDataFromPhone turns that time into a phone report when a watch report
 * arrives, or each minute from writeDBRunnable while the watch is not reporting. Measurement
 * starts only after both setLocationService and setBluetoothService have run and the enable
 * preference is set, and mState then moves between OFF and WATCH_ON. Database writes run in
 * AsyncActivityWrite, and when one finishes a since-midnight summary is computed and sent to the
 * connected watch.
 */
package com.prinolix.watch.api.user_activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.registration.LocationService;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.api.utilities.Util;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class UserActivityManagerRelease extends UserActivityManager {

	/**
	 * Replaced in the constructor by the value from Util.getRandomTag.
	 */
	private String TAG = UserActivityManagerRelease.class.getSimpleName();
	
	private ServiceModel mServiceModel = null;
	
	/**
	 * Assigned only through setNewState, which this class calls with OFF or WATCH_ON.
	 */
	private ActivityState mState = ActivityState.OFF;

	private BluetoothService mBluetoothService = null;
	private LocationService mLocationService = null;
	private UserActivityDBHelper mDBHelper = null;
	private Handler mHandler = null;

	/**
	 * Recorded phone activity intervals, oldest first; addMsForType never appends an entry of the
	 * same type as the last one, so neighbouring entries differ in type.
	 */
	private ArrayList<PhoneActivity> mPhoneActivityMs;

	/**
	 * Set once both services have been supplied; until then enableActivity and the update
	 * callbacks only log an error.
	 */
	private boolean mInitialized = false;
	/**
	 * Loaded from preferences in the constructor so a lock-up error raised before a restart is not
	 * raised again.
	 */
	private boolean mWatchLockup = false;
	
	/*
	 * Class used to handle activity times.
	 */
	private class PhoneActivity {
		/**
		 * One run of a single activity type and its accumulated milliseconds, used as an entry in
		 * mPhoneActivityMs.
		 */
		private ActivityType type;
		private int timeMs;

		public PhoneActivity(ActivityType type, int timeMs) {
			this.type = type;
			this.timeMs = timeMs;
		}

		/**
		 * Copy constructor used when the whole list is drained, so the returned entries stay valid
		 * after mPhoneActivityMs is cleared.
		 */
		public PhoneActivity( PhoneActivity activity) {
			this.type = activity.type;
			this.timeMs = activity.getTimeMs();
		}

		public ActivityType getType() {
			return type;
		}

		public int getTimeMs() {
			return timeMs;
		}

		/**
		 * Also takes negative values; getPhoneActivitySubpart uses this to shrink an entry after
		 * splitting it.
		 */
		public void addTimeMs( int timeMs) {
			this.timeMs =this.timeMs +  timeMs;
		}

		@Override
		public String toString() {
			return "PhoneActivity [type=" + type + ", timeMs=" + timeMs + "]";
		}

	}

	private enum ActivityType {
		REST,
		LOW_ACTIVITY,
		HIGH_ACTIVITY
	}

	private enum ActivityState {
		OFF,			// no connection, no sensors.
		WATCH_ARMED, 	// probably not necessary
		WATCH_ON		// watch started.
	}

	// -1 means no step count has been taken yet
	private int mTotalStepsAtLastLog = -1;
	/**
	 * System.nanoTime value of the last restartActivityTimer call; the next call measures the time
	 * elapsed since then.
	 */
	private long mLastActivityTimeNs;
	/**
	 * The activity type currently in progress, whose elapsed time has not yet been added to
	 * mPhoneActivityMs.
	 */
	private ActivityType mLastActivityType = ActivityType.REST;

	private Context mContext;
	
	/**
	 * Constructor
	 */
	public UserActivityManagerRelease( Context context, ServiceModel serviceModel, UserActivityDBHelper dbHelper) {
		// The constructor starts no measurement; that waits for initialize.
		TAG = Util.getRandomTag( UserActivityManagerRelease.class.getSimpleName());
		mContext = context;
		mServiceModel = serviceModel;
		mDBHelper = dbHelper;
		mPhoneActivityMs = new ArrayList<PhoneActivity>();
		mHandler = new Handler();
		//Check if watch was in lockup before
		mWatchLockup = CDServicePreferences.getInstance( mContext).getError(CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
	}

	/*
	 * Initialize state of UserActivityManager when all services are created.
	 */
	private void initialize() {
		// Runs its body once, the first time both services are present, whichever of the two
		// setters is called last.
		if ( mInitialized == false) {	// Verify initialization condition has not been fulfilled.
			if ((mLocationService != null) && ( mBluetoothService != null)) {
				// All necessary services have recently been started.
				if ( CDServicePreferences.getInstance( mContext).getBoolean( CDServicePreferences.PrefKey.ENABLE_ACTIVITY)) {
					// Only acts from state OFF, so it subscribes to updates and sets state
					// WATCH_ON.
					startActivityMeasurements();
				} else {
					// Activity should not run, save state.
					setNewState(ActivityState.OFF);
				}
				// Set even when activity is disabled, so a later enableActivity(true) can start
				// measurement directly.
				mInitialized = true;
			}
		}
	}

	@Override
	public void stop() {
		// Cancels the timer and unsubscribes, but leaves mState unchanged and writes no final
		// record.
		stopDBWriteTimer();
		stopMeasurementsOnPhone();
	}

	@Override
	public void setLocationService( LocationService locationService) {
		mLocationService = locationService;
		// Step baseline; -1 while the step counter has given no reading, and then the first report
		// with a reading takes it.
		mTotalStepsAtLastLog = mLocationService.getTotalStepsSinceBoot();
		initialize();
	}

	@Override
	public void setBluetoothService( BluetoothService bluetoothService) {
		mBluetoothService = bluetoothService;
		initialize();
	}

	@Override
	public boolean hasRequiredUserInfo(CDUser user) {
		// True only when gender and date of birth are non-null and height and weight are non-zero.
		boolean result = false;
		if ( user != null) {
			if( user.getGender() != null && user.getDob() != null && user.getHeight() != 0 && user.getWeight() != 0) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean enableActivity( boolean enable) {
		CDServicePreferences pref = CDServicePreferences.getInstance( mContext);
		boolean result = true;
		// Returns true without side effects when the value is unchanged, so repeated calls do
		// nothing.
		if ( pref.getBoolean( CDServicePreferences.PrefKey.ENABLE_ACTIVITY) == enable) {
			return result; // Enable has the same value as current setting, just return true
		}
		// Returns false only when enabling without the required user info; disabling is always
		// accepted.
		if (( enable) && ( hasRequiredUserInfo(pref.getUser()) == false)) {
			Log.e( TAG, "Required user info is missing");
			result = false;
		} else {
			// The preference is saved even before initialization, so initialize reads it later and
			// starts measurement then.
			pref.putBoolean( CDServicePreferences.PrefKey.ENABLE_ACTIVITY, enable);
			if ( mInitialized == false) {
				Log.e( TAG, "UserActivityManagerRelease has not been initialized");
			} else {
				if ( enable) {
					// Runs first so ENABLE_PHONE_ACTIVITY_REPORTS is correct before phone
					// measurement begins and step reports are read.
					checkPhoneActivityReportSupport();		// Check if sensor is supported and enable in preferences.
					startActivityMeasurements();
				} else {
					stopActivityMeasurements();
				}
			}
		}
		return result;
	}

	@Override
	public void setConnected(boolean connected) {
		// A disconnect (connected == false) needs no action here: writeDBRunnable keeps writing
		// phone reports each minute while the watch is not connected.
		if (mState == ActivityState.OFF)
			return; // Do nothing
		if ( connected == true) {
			// A watch without activity support gets one final phone report with all recorded time,
			// and the monitor is then switched off and disabled in preferences.
			if ( Util.isWatchSupportingActivityMonitor() == false) {
				// User's watch does not support activity reports.
				// Switch off activity monitor and write all data to database.
				stopDBWriteTimer();
				addMsForType( mLastActivityType);
				writePhoneReportToDB( putTogetherActivityDataFromPhone( 0, CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED));
				stopMeasurementsOnPhone();
				setNewState(ActivityState.OFF);
				CDServicePreferences.getInstance(mContext).putBoolean(CDServicePreferences.PrefKey.ENABLE_ACTIVITY, false);
				return;
			}

			switch ( mState) {
			case OFF:
				break;
			case WATCH_ARMED:
				// With the user resting, recorded phone time is written out and state moves to
				// WATCH_ON; otherwise only a configuration call with a different byte value is
				// sent and the state stays the same.
				if ( mLastActivityType == ActivityType.REST) {
					restartDBWriteTimer();
					writePhoneReportToDB( putTogetherActivityDataFromPhone( 0, CDUserActivityData.EXTENDED_INFO_NA));
					mBluetoothService.setLifestyleConfiguration( 60, (byte) 2);
					setNewState(ActivityState.WATCH_ON);
				} else {
					mBluetoothService.setLifestyleConfiguration( 60, (byte) 1);
				}
				break;
			case WATCH_ON:
				// Delays the per-minute phone write, since reports should now come from the watch.
				restartDBWriteTimer();
				mBluetoothService.setLifestyleConfiguration( 60, (byte) 2);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void androidActivityUpdate(int activityType, int activityConfidence) {
		// Phone updates are ignored unless phone activity reports are enabled in preferences.
		if ( mInitialized == false) {
			Log.e( TAG, "UserActivityManagerRelease has not been initialized");
		} else if ( CDServicePreferences.getInstance( mContext).getBoolean( CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS)) {
			Log.d( TAG, String.format( "Updated activity: %s, confidence: %d", getNameFromType( activityType), activityConfidence));
			ActivityType type = getActivityType( activityType);
			if( mState ==  ActivityState.OFF) {
				// Activity messages should not be received in this state.
				Log.w( TAG, "Phone activity updates received in state OFF -> turn off updates");
				stopMeasurementsOnPhone();
				return;
			}
			// The time since the previous update is added to the type that was current until now,
			// and only then is the new type made current. Example: REST from t=0 and an update to
			// WALKING at t=30 s adds 30000 ms of REST.
			addMsForType( mLastActivityType);
			mLastActivityType = type;
		}
	}
	
	@Override
	public void watchActivityUpdate(CDUserActivityData watchReport) {
		if ( mInitialized == false) {
			Log.e( TAG, "UserActivityManagerRelease has not been initialized");
		} else {
			// Runs before the state check, so the lock-up error can change on the final report
			// too.
			watchReportSanityCheck( watchReport);
			// State OFF here means stopActivityMeasurements sent the stop configuration while
			// connected; this watch report is the final one, so it is marked stopped and phone
			// measurement ends.
			if( mState ==  ActivityState.OFF) {
				// Stopping activity
				addMsForType( mLastActivityType);
				stopDBWriteTimer();
				watchReport.setExtendedInfo( CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED);
				// Passing the watch timestamp takes only phone time from before that moment; later
				// time stays in the list for the next report.
				writeWatchAndPhoneReportToDB( watchReport, putTogetherActivityDataFromPhone( watchReport.getTimestamp(), CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED));
				stopMeasurementsOnPhone();
			} else {
				// Activity is received 
				addMsForType( mLastActivityType);
				// Pushes the per-minute phone write back, so no phone-only record is written while
				// watch reports keep arriving.
				restartDBWriteTimer();
				writeWatchAndPhoneReportToDB( watchReport, putTogetherActivityDataFromPhone( watchReport.getTimestamp(), CDUserActivityData.EXTENDED_INFO_NA));
			}
		}
	}

	@Override
	public void phoneReportsNotSupported() {
		handlePhoneActivityReportsNotSupported();
	}

	@Override
	public ArrayList<CDUserActivityData> getAllEntries() {
		ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesSorted();
		return ActivityCalculations.calculateEntries( entries);
	}

	@Override
	public ArrayList<CDUserActivityData> getAllEntriesFromStartDate(int startDate) {
		ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesFromStartDateSorted(startDate);
		return ActivityCalculations.calculateEntries( entries);
	}

	@Override
	public ArrayList<CDUserActivityData> getAllEntriesForPeriod(int startDate, int endDate) {
		ArrayList<CDUserActivityData> entries = mDBHelper.getAllEntriesForPeriodSorted(startDate, endDate);
		return ActivityCalculations.calculateEntries( entries);
	}

	/*
	 * Methods used inside class.
	 */
	
	private void startActivityMeasurements() {
		// Only state OFF starts anything; calls in any other state do nothing.
		switch ( mState) {
		case OFF:
			/*
			 *  Go here when enabling activity monitor and/or when starting services. 
			 */
			startMeasurementsOnPhone();
			if ( mBluetoothService.isConnected()) {
				mBluetoothService.setLifestyleConfiguration(60, (byte) 2);
			}
			// WATCH_ON is set even without a connection; writeDBRunnable then writes phone reports
			// each minute until the watch connects.
			setNewState(ActivityState.WATCH_ON);
			break;
		default:
			break;
		}
	}
	
	private void startMeasurementsOnPhone() {
		mLocationService.subscribeForActivityUpdates( getPendingIntent());
		mLocationService.subscribeForStepUpdates();
		// Clearing the list and resetting the timer here means the first interval is measured from
		// this moment, not from an earlier timer value.
		mPhoneActivityMs.clear();	// Clear old activites
		restartActivityTimer();
		restartDBWriteTimer();
	}
	
	private void stopMeasurementsOnPhone() {
		// Null check because stop() may be called before setLocationService.
		if ( mLocationService != null) {
			mLocationService.unsubscribeForActivityUpdates( getPendingIntent());
			mLocationService.unsubscribeForStepUpdates();
		}
	}
	
	private void stopActivityMeasurements() {
		switch ( mState) {
		// In OFF nothing is running, so nothing is sent or written.
		case OFF:
			break;
		case WATCH_ARMED:
			// Go here when switching off activity monitor, switching off bluetooth or stopping services.
		default:
			// While connected, only the stop configuration is sent; phone subscriptions stay
			// active until the watch's next report reaches watchActivityUpdate in state OFF, which
			// writes the final records.
			if( mBluetoothService.isConnected()) {
				mBluetoothService.setLifestyleConfiguration( 60, (byte) 0);
			} else {
				// Activity should be stopped without a connection to watch.
				// Database update should be handled here.
				stopDBWriteTimer();
				addMsForType( mLastActivityType);
				writePhoneReportToDB( putTogetherActivityDataFromPhone( 0, CDUserActivityData.EXTENDED_INFO_LIFESTYLE_STOPPED));
				stopMeasurementsOnPhone();
			}
			setNewState(ActivityState.OFF);
			break;
		}
	}

	private void addMsForType(ActivityType type) {
		// Also restarts the timer, so each call adds only the time since the previous restart.
		// Example: list [REST 5000], 3000 ms later with REST gives [REST 8000]; with LOW_ACTIVITY
		// it gives [REST 5000, LOW_ACTIVITY 3000].
		int milliseconds = restartActivityTimer();
		if ( mPhoneActivityMs.size() == 0) {
			mPhoneActivityMs.add( new PhoneActivity( type, milliseconds));
		} else {
			if ( mPhoneActivityMs.get( mPhoneActivityMs.size() - 1).getType() == type) {
				mPhoneActivityMs.get( mPhoneActivityMs.size() - 1).addTimeMs( milliseconds);
			} else {
				mPhoneActivityMs.add( new PhoneActivity( type, milliseconds));
			}
		}
	}

	/**
	 * A timestamp of 0 means "now" and takes all recorded phone time. Otherwise only time before
	 * that timestamp is taken, so the report lines up with the watch report of the same timestamp.
	 * Milliseconds are rounded to seconds, for example 1499 ms gives 1 and 1500 ms gives 2.
	 * Callers pass EXTENDED_INFO_LIFESTYLE_STOPPED where measurements are being stopped and
	 * EXTENDED_INFO_NA where they continue.
	 */
	private CDUserActivityData putTogetherActivityDataFromPhone( int timestampSeconds, int extendedInfo) {
		boolean   isPhoneReportsSupported = CDServicePreferences.getInstance( mContext).getBoolean( CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS);
		int currentTimestampSeconds = (int) (System.currentTimeMillis() / 1000);
		int timestampToUse = currentTimestampSeconds;
		if ( timestampSeconds != 0) {
			timestampToUse = timestampSeconds;
		}
		ArrayList<PhoneActivity> phoneActivitySubpart;
		if ( timestampSeconds == 0){
			phoneActivitySubpart = getPhoneActivitySubpart( 0);
		} else {
			// The difference is the time from the watch timestamp until now; that much of the
			// newest phone time is left out. Example: watch timestamp 25 s ago gives 25000 ms.
			phoneActivitySubpart = getPhoneActivitySubpart( (currentTimestampSeconds - timestampSeconds) * 1000L);
		}
		int steps = 0;
		if ( isPhoneReportsSupported == false) {
			// No phone step reports, steps stay 0
		} else if (mTotalStepsAtLastLog == -1) {
			// No previous step count to compare with: this reading becomes the baseline
			mTotalStepsAtLastLog = mLocationService.getTotalStepsSinceBoot();
		} else {
			// Steps are the difference from the previous reading, after which that reading is the
			// new baseline. Example: baseline 1200 and reading 1350 give 150 steps and baseline
			// 1350.
			steps = mLocationService.getTotalStepsSinceBoot() - mTotalStepsAtLastLog;
			mTotalStepsAtLastLog = mLocationService.getTotalStepsSinceBoot();
			if (steps < 0)
				steps = 0; // Refresh happened since last log, make sure we don't subtract.
		}
		// Per-type sums in milliseconds; float so the rounding to seconds below is exact for
		// halves.
		float rest = 0, medium = 0, high = 0;
		for (PhoneActivity p : phoneActivitySubpart) {
			switch (p.getType()) {
			case REST:
				rest += p.getTimeMs();
				break;
			case LOW_ACTIVITY:
				medium += p.getTimeMs();
				break;
			case HIGH_ACTIVITY:
				high += p.getTimeMs();
				break;
			default:
				break;
			}
		}
		CDUserActivityData data = new CDUserActivityData(steps, timestampToUse, Math.round(rest / 1000.f), Math.round(medium / 1000.f), Math.round(high / 1000.f),
				CDUserActivityData.MEASUREMENT_SOURCE_PHONE, null, extendedInfo);
		return data;
	}

	/**
	 * With 0 it removes and returns copies of every entry. Otherwise it walks back from the newest
	 * entry, skips the newest timeLeftoverMs of time and removes and returns everything older.
	 * Example: [REST 40000, LOW 30000, HIGH 10000] with 25000: HIGH is skipped (15000 left), LOW
	 * is split, giving [REST 40000, LOW 15000] and leaving [LOW 15000, HIGH 10000] in the list.
	 */
	private ArrayList<PhoneActivity> getPhoneActivitySubpart(long timeLeftoverMs) {
		ArrayList<PhoneActivity> phoneActivitySubpart = new ArrayList<PhoneActivity>();
		if (timeLeftoverMs == 0) {
			for (PhoneActivity p : mPhoneActivityMs) {
				phoneActivitySubpart.add( new PhoneActivity(p));
			}
			mPhoneActivityMs.clear();
		} else {
			ListIterator<PhoneActivity> li = mPhoneActivityMs.listIterator(mPhoneActivityMs.size());
			while (li.hasPrevious()) {
				PhoneActivity p = li.previous();
				Log.d(TAG, p.toString());
				// Once the split point is passed, older entries are moved as they are; li.remove
				// keeps the traversal valid.
				if (timeLeftoverMs == 0) {
					phoneActivitySubpart.add(0, p);
					li.remove();
				} else if ( p.getTimeMs() < timeLeftoverMs) {
					// Clean up subtract object
					timeLeftoverMs = timeLeftoverMs - p.getTimeMs();
				} else {
					// Create object
					phoneActivitySubpart.add( 0, new PhoneActivity( p.getType(), (int) (p.getTimeMs() - timeLeftoverMs)));
					// Update old object
					p.addTimeMs( (int) -(p.getTimeMs() - timeLeftoverMs));
					timeLeftoverMs = 0;
				}
				
			}
		}
		return phoneActivitySubpart;
	}
	
	/*
	 * Method to handle sanity checks for watch activity reports.
	 */
	private void watchReportSanityCheck( CDUserActivityData report) {
		// Reports shorter than 60 s never change the lock-up flag.
		int reportDuration = ActivityCalculations.getDurationForReport( report);
		// Signal that no steps have been done for this duration.
		if ( reportDuration >= 60) {
			// Zero steps while medium, high or their sum covers the whole duration counts as a
			// lock-up. Example: duration 300, steps 0, medium 200, high 100 gives a sum of 300.
			if ( (report.getSteps() == 0 ) && 
					(  report.getSecMediumActivity() == reportDuration ||
					   report.getSecHighActivity() == reportDuration || 
					  (report.getSecMediumActivity() + report.getSecHighActivity()) == reportDuration)) {
				// The error is raised only on the change from false to true, and cancelled only on
				// the change back, so repeated reports send no duplicates.
				if ( mWatchLockup == false) {
					mWatchLockup = true;
					mServiceModel.onErrorTriggered( CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
				}
			} else if ( mWatchLockup == true) {
				mWatchLockup = false;
				mServiceModel.onErrorCanceled( CDEnums.CDError_v2.ACTIVITY_MONITOR_WATCH_LOCK_UP);
			}
		}
	}
	
	private void writePhoneReportToDB( CDUserActivityData report) {
		AsyncActivityWrite asyncActivityWrite = new AsyncActivityWrite();
		// Each write runs on its own AsyncTask instance, since one instance can only be executed
		// once.
		asyncActivityWrite.execute( report);
	}
	
	private void writeWatchAndPhoneReportToDB( CDUserActivityData watchReport, CDUserActivityData phoneReport) {
		AsyncActivityWrite asyncActivityWriteWatch = new AsyncActivityWrite();
		asyncActivityWriteWatch.execute( watchReport);
		// A phone report with no duration is skipped; the watch report is always written.
		if ( ActivityCalculations.getDurationForReport( phoneReport) > 0) {
			// Only save phone report if it contains any data
			AsyncActivityWrite asyncActivityWritePhone = new AsyncActivityWrite();
			asyncActivityWritePhone.execute( phoneReport);
		}
	}
	private int restartActivityTimer() {
		long currentTimeNs = System.nanoTime();
		long diff = currentTimeNs - mLastActivityTimeNs;
		mLastActivityTimeNs = currentTimeNs;
		// Whole milliseconds, truncated and narrowed to int.
		return (int) (diff / 1000000);
	}

	/*
	 * The IntentService updating user activity changes.
	 */
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent( mContext, UserActivityIntentService.class);
		// Subscribe and unsubscribe both build this same intent for UserActivityIntentService with
		// request code 0.
		return PendingIntent.getService( mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void setNewState( ActivityState newState) {
		Log.d( TAG, String.format( "State change: %s -> %s", mState.toString(), newState.toString()));
		mState = newState;
	}

	private ActivityType getActivityType( int activityType) {
		ActivityType type;
		switch( activityType) {
		case DetectedActivity.ON_BICYCLE:
		case DetectedActivity.ON_FOOT:
		case DetectedActivity.IN_VEHICLE:
		// UNKNOWN, TILTING and IN_VEHICLE also count as low activity.
		case DetectedActivity.UNKNOWN:
		case DetectedActivity.TILTING:
		case DetectedActivity.WALKING:
			type = ActivityType.LOW_ACTIVITY;
			break;
		case DetectedActivity.RUNNING:
			type =  ActivityType.HIGH_ACTIVITY;
			break;
		case DetectedActivity.STILL:
		// STILL and every unmatched code count as rest.
		default:
			type =  ActivityType.REST;
			break;
		}
		return type;
	}

	/**
	 * Used only for the debug log; unmatched codes are logged as "unknown".
	 */
	private String getNameFromType( int activityType) {
		String s;
		switch( activityType) {
		case DetectedActivity.ON_BICYCLE: 	s = "on_bicycle"; break;
		case DetectedActivity.ON_FOOT: 		s = "on_foot"; break;
		case DetectedActivity.IN_VEHICLE: 	s = "in_vehicle"; break;
		case DetectedActivity.RUNNING: 		s = "running"; break;
		case DetectedActivity.STILL: 		s = "still"; break;
		case DetectedActivity.TILTING: 		s = "tilting"; break;
		case DetectedActivity.UNKNOWN: 		s = "unknown"; break;
		case DetectedActivity.WALKING: 		s = "walking"; break;
		default:							s = "unknown"; break;
		}
		return s;
	}
	
	final Runnable writeDBRunnable = new Runnable() {
		@Override
		public void run() {
			// No reschedule when off, or when the watch is on and connected, because watch reports
			// then drive the writes; a later restartDBWriteTimer call starts the timer again.
			if( mState == ActivityState.OFF || (mState == ActivityState.WATCH_ON && mBluetoothService.isConnected())) {
				return; // Do nothing -> stop timer.
			}
			// Activity is still running the DB timer must be reactivated
			addMsForType( mLastActivityType);
			writePhoneReportToDB( putTogetherActivityDataFromPhone( 0, CDUserActivityData.EXTENDED_INFO_NA));
			restartDBWriteTimer();
		}
	};

	private void restartDBWriteTimer() {
		// Removing first keeps at most one pending write, so restarting only pushes the next write
		// 60 s forward.
		mHandler.removeCallbacks( writeDBRunnable);
		mHandler.postDelayed( writeDBRunnable, 60000L);
	}

	private void stopDBWriteTimer() {
		mHandler.removeCallbacks( writeDBRunnable);
	}

	/*
	 * Method ensuring recording of step counter reports.
	 */
	private void checkPhoneActivityReportSupport() {
		// Without the step counter, phone reports are switched off and the error is raised through
		// handlePhoneActivityReportsNotSupported.
		if ( DevInfo.IsKitKatWithStepCounter( mContext.getApplicationContext().getPackageManager()) == false) {
			handlePhoneActivityReportsNotSupported();
		} else {
			CDServicePreferences.getInstance( mContext).putBoolean( CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS, true);
		}
	}

	/*
	  * Handling of unsupported phone activity on KitKat.
	 */
	private void handlePhoneActivityReportsNotSupported( ) {
		CDServicePreferences pref = CDServicePreferences.getInstance( mContext);
		// Acts only while the preference is still true, so the error is raised once until
		// checkPhoneActivityReportSupport sets the preference again.
		if ( pref.getBoolean( CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS) == true) {
			// Was not previously warned
			Log.w( TAG, "Phone activity reports not supported");
			pref.putBoolean( CDServicePreferences.PrefKey.ENABLE_PHONE_ACTIVITY_REPORTS, false);
			stopMeasurementsOnPhone();
			mServiceModel.onErrorTriggered( CDEnums.CDError_v2.ACTIVITY_MONITOR_PHONE_REPORTS_NOT_SUPPORTED);
		}
	}
	
	/*
	 * Asynchronous method writing activity reports to database.
	 */
	private class AsyncActivityWrite extends AsyncTask<CDUserActivityData, String, CDUserActivityData> {
		
		@Override
		protected CDUserActivityData doInBackground(CDUserActivityData... params) {
			// The report is still returned and passed to onPostExecute when there is no DB helper.
			if ( mDBHelper != null) {
				mDBHelper.createEntry( params[0]);
			}
			return params[0];
		}
		
		@Override
		protected void onPostExecute(CDUserActivityData res) {
			// onPostExecute runs on the main thread; the summary is refreshed only while connected
			// and not OFF, since the state may have changed during the write.
			mServiceModel.onActivityDataChanged( res);
			if ( mBluetoothService.isConnected() && ( mState != ActivityState.OFF)) {
				AsyncGetActivitySinceMidnight asyncGetActivitySinceMidnight = new AsyncGetActivitySinceMidnight();
				asyncGetActivitySinceMidnight.execute();
			}
		}
	}

	/*
	 * Activity totals since midnight.
	 */
	
    private class ActivityDataSinceMidnight {
      
    	/**
    	 * All fields stay 0 when no time has been recorded since midnight.
    	 */
    	private int mStepsSinceMidnight;
        private int mPercentageRestSinceMidnight;
        private int mPercentageLowActivitySinceMidnight;
        private int mPercentageHighActivitySinceMidnight;

      	public ActivityDataSinceMidnight() {
		}
      	
		public int getStepsSinceMidnight() {
			return mStepsSinceMidnight;
		}
		public void setStepsSinceMidnight(int stepsSinceMidnight) {
			this.mStepsSinceMidnight = stepsSinceMidnight;
		}
		public int getPercentageRestSinceMidnight() {
			return mPercentageRestSinceMidnight;
		}
		public void setPercentageRestSinceMidnight(int percentageRestSinceMidnight) {
			this.mPercentageRestSinceMidnight = percentageRestSinceMidnight;
		}
		public int getPercentageLowActivitySinceMidnight() {
			return mPercentageLowActivitySinceMidnight;
		}
		public void setPercentageLowActivitySinceMidnight(int percentageLowActivitySinceMidnight) {
			this.mPercentageLowActivitySinceMidnight = percentageLowActivitySinceMidnight;
		}
		public int getPercentageHighActivitySinceMidnight() {
			return mPercentageHighActivitySinceMidnight;
		}
		public void setPercentageHighActivitySinceMidnight(int percentageHighActivitySinceMidnight) {
			this.mPercentageHighActivitySinceMidnight = percentageHighActivitySinceMidnight;
		}
    }
	
	/*
	 * Asynchronous method sending daily activity level
	 */
	private class AsyncGetActivitySinceMidnight extends AsyncTask< String, String, ActivityDataSinceMidnight> {
		
		@Override
		protected ActivityDataSinceMidnight doInBackground(String... params) {
			ActivityDataSinceMidnight activityDataSinceMidnight = new ActivityDataSinceMidnight();
			Calendar calendar = Calendar.getInstance();
			// Sets local midnight of today; the milliseconds field is kept, but the division by
			// 1000 below drops it.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			List<CDUserActivityData> entriesSinceMidnight = ActivityCalculations.calculateEntries(mDBHelper.getAllEntriesFromStartDateSorted((int) (calendar.getTimeInMillis() / 1000)));
			int stepsSinceMidnight = 0, secRestSinceMidnight = 0, secLowActivitySinceMidnight = 0, secHighActivitySinceMidnight = 0;
			for (CDUserActivityData data: entriesSinceMidnight) {
				stepsSinceMidnight += data.getSteps();
				secRestSinceMidnight += data.getSecRest(); 
				secLowActivitySinceMidnight += data.getSecMediumActivity();
				secHighActivitySinceMidnight += data.getSecHighActivity();
			}
			// Percentages are each type's share of the total seconds. Example: rest 3600, low
			// 1800, high 600 give 6000 s and 60, 30 and 10 percent; rounded values need not add up
			// to 100.
			int totalSec = secRestSinceMidnight + secLowActivitySinceMidnight + secHighActivitySinceMidnight;
			// With a total of 0, steps are also left at 0 instead of the summed value.
			if (totalSec != 0) {
				activityDataSinceMidnight.setStepsSinceMidnight(stepsSinceMidnight);
				activityDataSinceMidnight.setPercentageRestSinceMidnight(Math.round(((float) secRestSinceMidnight / totalSec) * 100));
				activityDataSinceMidnight.setPercentageLowActivitySinceMidnight(Math.round(((float) secLowActivitySinceMidnight/totalSec)*100));
				activityDataSinceMidnight.setPercentageHighActivitySinceMidnight(Math.round(((float) secHighActivitySinceMidnight/totalSec)*100));
			}
			return activityDataSinceMidnight;
		}
		
		@Override
		protected void onPostExecute(ActivityDataSinceMidnight activityDataSinceMidnight) {
			if ( activityDataSinceMidnight != null) {
				// Checked again because the connection or state may have changed while the query
				// ran in the background.
				if (mBluetoothService.isConnected() && mState != ActivityState.OFF)
					mBluetoothService.setDailyActivityLevel(activityDataSinceMidnight.getStepsSinceMidnight(),
							activityDataSinceMidnight.getPercentageRestSinceMidnight(),
							activityDataSinceMidnight.getPercentageLowActivitySinceMidnight(),
							activityDataSinceMidnight.getPercentageHighActivitySinceMidnight());
			}
		}
	}
	
}
