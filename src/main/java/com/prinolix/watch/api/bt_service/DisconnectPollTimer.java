package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically broadcasts a disconnect poll intent for the BT Service.
 */
class DisconnectPollTimer
{
	private static final String TAG = DisconnectPollTimer.class.getSimpleName();
	private int TIMEOUT = 60 * 1000; // poll once every minute
	private int FIRST_EXE_TIMEOUT = 10*1000; //poll first time 10s after timer is started
	final BluetoothService mBTService;
	private Timer mTimer;

	/**
	 * timeout is the repeat period and firstTimeout the first delay, in ms, replacing the
	 * defaults; schedule throws on a negative delay or non-positive period.
	 */
	public DisconnectPollTimer(BluetoothService btService, int timeout, int firstTimeout)
	{
		mBTService = btService;
		TIMEOUT = timeout;
		FIRST_EXE_TIMEOUT = firstTimeout;
		startNewTimer();
	}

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
		// Fixed-delay repeat: with 10000 and 60000, polls at about 10 s, 70 s, 130 s.
		mTimer.schedule(new DisconnectPollTimeout(), FIRST_EXE_TIMEOUT,TIMEOUT);
	}

	/**
	 * Poll timeout which just sends off an intent to the receiver.
	 */
	class DisconnectPollTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Disconnect poll timer has timed out");

			Intent intent = new Intent("com.connectedevice.action.DISCONNECT_POLL_TIMEOUT");
			mBTService.sendBroadcast(intent);
		}
	}
}
