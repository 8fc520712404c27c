/*
 * Arms a one-shot timer at construction that, unless stopTimer runs first, logs and broadcasts a
 * bonding-timeout intent through the service. On Lollipop and above the delay is zero, so no timer
 * is started and stopTimer finds nothing to cancel.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.utilities.DevInfo;

import java.util.Timer;
import java.util.TimerTask;

class BondingTimer
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final int TIMEOUT = DevInfo.isLollipopOrAbove()?0:5*1000; // 5 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public BondingTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * After the first call mTimer is null, so later calls do nothing.
	 */
	public void stopTimer()
	{
		try
		{
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Private helper functions.
	//
	private void startNewTimer()
	{
		// No bonding timeout on Lollipop and above.
		if(TIMEOUT > 0) {
			mTimer = new Timer();
			mTimer.schedule(new BondingTimeout(), TIMEOUT);
		}
	}

	class BondingTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Bonding has timed out");

			// Ends the timer's thread once this task returns; exceptions are only printed, so the
			// broadcast still goes out.
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Intent intent = new Intent("com.connectedevice.action.BONDING_TIMEOUT");
			mBTService.sendBroadcast(intent);
		}
	}
}
