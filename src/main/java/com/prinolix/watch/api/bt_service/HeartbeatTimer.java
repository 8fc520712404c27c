/*
 * Heartbeat watchdog: if restartTimer is not called within two minutes, the task logs and asks the
 * service to broadcast a disconnect. restartTimer, stopTimer and the task share the object's lock,
 * and each task remembers the timer that scheduled it.
 */
package com.prinolix.watch.api.bt_service;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class HeartbeatTimer
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final int HEARTBEAT_TIMEOUT = 2*60*1000; // 2 minutes
	private static final int HEARTBEAT_INTERVAL = 60*1000; // 1 minute
	final BluetoothService mBTService;
	private Timer mTimer;

	public HeartbeatTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	public synchronized void restartTimer()
	{
		stopTimer();
		startNewTimer();
	}

	public synchronized void stopTimer()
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
		mTimer.schedule(new HeartbeatTimeout(mTimer), HEARTBEAT_TIMEOUT); // ms
	}

	class HeartbeatTimeout extends TimerTask
	{
		private final Timer mOwnTimer;

		HeartbeatTimeout(Timer ownTimer)
		{
			mOwnTimer = ownTimer;
		}

		@Override
		public void run()
		{
			synchronized (HeartbeatTimer.this)
			{
				// Example: restartTimer swaps in timer B while timer A's task waits for this lock;
				// A's task then sees mTimer is B, or null after stopTimer, and returns without
				// acting.
				if (mOwnTimer != mTimer)
				{
					return;
				}

				Log.d(TAG, "Heartbeat has timed out -> disconnect");

				try
				{
					mTimer.cancel();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			mBTService.broadcastDisconnect();
		}
	}
}
