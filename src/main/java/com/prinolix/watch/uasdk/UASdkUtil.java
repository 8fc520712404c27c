package com.prinolix.watch.uasdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinolix.watch.R;
import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.api.user_activity.CDUserActivityData;
import com.prinolix.watch.lifestyle.Calories;
import com.prinolix.watch.lifestyle.Distance;
import com.prinolix.watch.utilities.Preferences;
import com.ua.sdk.Ua;
import com.ua.sdk.UaException;
import com.ua.sdk.user.User;

import java.util.List;

/**
 * Glue between the app and the fitness platform's SDK: sign-in, the activity priority and the
 * upload of activity time series. Each series is stored in UASdkDbHelper's report table and sent
 * by a sync one minute later; while the network is lost no sync is scheduled, and UAService sends
 * the stored series when it returns. Series the platform refuses are stored again.
 */
public final class UASdkUtil {

	private static final String TAG = UASdkUtil.class.getSimpleName();

	private static final long SYNC_DELAY_MS = 60 * 1000;
	private static final String RECORDER_TYPE_KEY = "prinolix_watch";

	private static Context mContext;
	private static Ua mUa;
	private static User mLoggedInUser;
	private static final Handler mSyncHandler = new Handler(Looper.getMainLooper());
	private static final Runnable mSyncRunnable = new Runnable() {
		@Override
		public void run() {
			sendStoredTimeSeries();
		}
	};

	private UASdkUtil() {
	}

	public static void initializeUA(Context context) {
		mContext = context.getApplicationContext();
		mUa = new Ua(mContext);
	}

	public static Ua getUa() {
		return mUa;
	}

	/** The platform's sign-in page, which redirects to the app's intent_scheme with a code. */
	public static String getAuthUrl() {
		return mUa.getUserAuthorizationUrl(mContext.getString(R.string.intent_scheme));
	}

	public static void setLoggedInUser(User user) {
		mLoggedInUser = user;
	}

	/** Makes the watch the platform's first source of activity data. */
	public static void createActivityPriority() {
		CustomRemoteConnectionTypeImpl type = new CustomRemoteConnectionTypeImpl();
		type.setType(RECORDER_TYPE_KEY);
		type.setRecorderTypeKey(RECORDER_TYPE_KEY);
		type.setName(mContext.getString(R.string.app_name));
		mUa.setActivityPriority(type);
	}

	/**
	 * Stores one activity record as a series for the signed-in platform user. Steps are split
	 * into walking and running by the share of high among active seconds, as the activity chart
	 * does, for the distance and the active calories.
	 */
	public static void reportActivityTimeSeries(CDUser user, CDUserActivityData data) {
		if (mLoggedInUser == null) {
			Log.d(TAG, "No platform user signed in, activity not reported");
			return;
		}
		boolean male = user.getGender() == null || user.getGender().equals("Male");
		int activeSec = data.getSecMediumActivity() + data.getSecHighActivity();
		int stepsRunning = activeSec == 0 ? 0 : data.getSteps() * data.getSecHighActivity() / activeSec;
		double walking = (data.getSteps() - stepsRunning) * Distance.getStrideLengthInMeter(user.getHeight(), false, male);
		double running = stepsRunning * Distance.getStrideLengthInMeter(user.getHeight(), true, male);
		UASdkDbHelper.getInstance(mContext).createUATimeSeriesReport(new UATimeSeries(data.getTimestamp(),
				data.getSteps(), walking + running, Calories.getActiveCalories(user, walking, running),
				mLoggedInUser.getId()));

		if (Preferences.getInstance(mContext).getLong(Preferences.PrefKey.NO_NETWORK_EPOCH) == 0) {
			mSyncHandler.removeCallbacks(mSyncRunnable);
			mSyncHandler.postDelayed(mSyncRunnable, SYNC_DELAY_MS);
		}
	}

	public static void removeUaSyncHandler() {
		mSyncHandler.removeCallbacks(mSyncRunnable);
	}

	/** Sends every stored series; those the platform refuses go back to the store. */
	static synchronized void sendStoredTimeSeries() {
		final UASdkDbHelper db = UASdkDbHelper.getInstance(mContext);
		List<UATimeSeries> series = db.getAllUATimeSeriesReport(0);
		// The rows of a run still pending stay for the next sync.
		if (!series.isEmpty())
			db.deleteActivityTimeSeriesReportsUpTo(series.get(series.size() - 1).getEpoch());
		for (final UATimeSeries item : series) {
			mUa.createActivityTimeSeries(item.getUserId(), item.getEpoch(), item.getSteps(), item.getDistance(),
					item.getCalorie(), new Ua.CreateCallback() {
						@Override
						public void onCreated(UaException error) {
							if (error != null) {
								Log.e(TAG, "Series not sent, kept for later: " + item, error);
								db.createUATimeSeriesReport(item);
							}
						}
					});
		}
	}
}
