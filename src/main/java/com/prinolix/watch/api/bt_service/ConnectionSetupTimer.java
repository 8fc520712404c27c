/*
 * Arms its timer in the constructor and, on expiry, calls connectionSetupTimeout directly on the
 * service instead of broadcasting an intent.
 */
package com.prinolix.watch.api.bt_service;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot: 15 s after construction it tells the service that the setup timed out unless stopTimer
 * runs first.
 */
class ConnectionSetupTimer
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final int TIMEOUT = 15*1000; // 15 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public ConnectionSetupTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * After this returns mTimer is null, so repeat calls do nothing; a task already running is not
	 * interrupted by cancel.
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
		mTimer = new Timer();
		mTimer.schedule(new ConnectionSetupTimeout(), TIMEOUT); // ms
	}

	class ConnectionSetupTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Connection setup has timed out -> disconnect");

			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Runs on the timer's background thread, not the service's main thread.
			mBTService.connectionSetupTimeout();
		}
	}
}
