/*
 * One-shot watchdog: 30 s after construction it logs and broadcasts a check-connection intent
 * through the service, unless stopTimer cancels it first. The timer is armed only in the
 * constructor, so rearming means building a new instance.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class ConnectionCheckTimer
{
	private static final String TAG = ConnectionCheckTimer.class.getSimpleName();
	private static final  int CONNECTION_CHECK_TIMEOUT = 30 * 1000; // 30 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public ConnectionCheckTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * Cancels the pending task and drops the timer; a second call finds mTimer null and returns.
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
		mTimer.schedule(new ConnectionCheckTimeout(), CONNECTION_CHECK_TIMEOUT); // ms
	}

	class ConnectionCheckTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Connection check timeout -> check connection");

			// Releases the timer thread after this single run; a failure is printed and the
			// broadcast still runs.
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent("com.connectedevice.action.CHECK_CONNECTION");
			mBTService.sendBroadcast(intent);
		}
	}
}
