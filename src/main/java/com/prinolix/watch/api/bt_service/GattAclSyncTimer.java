/*
 * Arms a five-second one-shot timer at construction; unless stopTimer runs first, its task logs a
 * GATT or ACL timeout and broadcasts a sync-timeout intent through the service.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class GattAclSyncTimer
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final int TIMEOUT = 5*1000; // 5 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public GattAclSyncTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * Leaves mTimer null, so further calls return without doing anything.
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
		mTimer.schedule(new GattAclSyncTimeout(), TIMEOUT);
		}

	class GattAclSyncTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "GATT or ACL has timed out");

			// Ends the timer thread after this one-shot run; errors are only printed.
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent("com.connectedevice.action.GATT_ACL_SYNC_TIMEOUT");
			mBTService.sendBroadcast(intent);
		}
	}
}
