/*
 * Records network loss and recovery. On a connected active network it clears the no-network
 * timestamp and wakes UAService and RegManagerService with their connectivity-restored actions, so
 * pending uploads and registrations are retried. Otherwise it stores the current wall-clock time.
 * Because every non-connected broadcast overwrites that time, the stored value is the latest loss
 * seen, not the first.
 */
package com.prinolix.watch.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.prinolix.watch.api.registration.RegManagerService;
import com.prinolix.watch.uasdk.UAService;
import com.prinolix.watch.utilities.Preferences;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

	public NetworkChangeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d(TAG, String.format("Received action %s", action));

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        Preferences preferences = Preferences.getInstance(context);
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			// Zero marks the network as available again.
			preferences.putLong(Preferences.PrefKey.NO_NETWORK_EPOCH, 0);

			// start UAService
			Intent i = new Intent(context, UAService.class);
			i.setAction("com.prinolix.watch.UAService.action.CONNECTIVITY_RESTORED");
			context.startService(i);

			// resend the registration entries that waited for the network
			Intent regIntent = new Intent(context, RegManagerService.class);
			regIntent.setAction(RegManagerService.ACTION_CONNECTIVITY_RESTORED);
			context.startService(regIntent);
		} else {
			long systemTime = System.currentTimeMillis();
			preferences.putLong(Preferences.PrefKey.NO_NETWORK_EPOCH, systemTime);

		}

	}

}
