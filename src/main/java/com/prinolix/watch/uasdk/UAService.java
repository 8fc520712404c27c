package com.prinolix.watch.uasdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Sends the activity time series that waited in UASdkDbHelper while the network was lost, once
 * NetworkChangeReceiver reports it back.
 */
public class UAService extends IntentService {

	private static final String TAG = UAService.class.getSimpleName();

	public static final String ACTION_CONNECTIVITY_RESTORED = "com.prinolix.watch.UAService.action.CONNECTIVITY_RESTORED";

	public UAService() {
		super("UAService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The network broadcast may start the process before MainService has set up the SDK.
		UASdkUtil.initializeUA(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, String.format("action was %s", intent.getAction()));
		if (ACTION_CONNECTIVITY_RESTORED.equals(intent.getAction())) {
			UASdkUtil.sendStoredTimeSeries();
		}
	}
}
