/*
 * Bounds the device-address read to 12 s: the constructor arms a one-shot timer whose task logs
 * and broadcasts a device-address-timeout intent through the service, unless stopTimer cancels it
 * first.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class ReadDeviceAddressTimer
{
	private static final String TAG = BluetoothService.class.getSimpleName();
	private static final int TIMEOUT = 12000; // 12 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public ReadDeviceAddressTimer(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * Repeat calls do nothing once mTimer is null.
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
		mTimer.schedule(new ReadDeviceAddressTimeout(), TIMEOUT);
	}

	class ReadDeviceAddressTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Read device address has timed out");

			// Stops the timer thread after this run; failures are only printed.
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Intent intent = new Intent("com.connectedevice.action.DEVICE_ADDRESS_TIMEOUT");
			mBTService.sendBroadcast(intent);
		}
	}
}
