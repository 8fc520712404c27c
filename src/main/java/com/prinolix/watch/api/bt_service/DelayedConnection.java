/*
 * Delays a reconnect by one second: the constructor arms a one-shot timer whose task logs and
 * broadcasts a delayed-connection intent through the service. Calling stopTimer within that second
 * withdraws the connect request.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class DelayedConnection
{
	private static final String TAG = DelayedConnection.class.getSimpleName();
	private static final int DELAYED_CONNECTION_TIMEOUT = 1 * 1000; // wait one second until doing the next connect
	final BluetoothService mBTService;
	private Timer mTimer;

	public DelayedConnection(BluetoothService btService)
	{
		mBTService = btService;

		startNewTimer();
	}

	/**
	 * The null check lets repeated calls pass without effect; purge drops the cancelled task from
	 * the timer's queue.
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
		mTimer.schedule(new DelayedConnectionTimeout(), DELAYED_CONNECTION_TIMEOUT);
	}

	class DelayedConnectionTimeout extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "Connection delay timeout -> do connection");

			// Shuts the timer thread down after this run; the broadcast still follows if this
			// throws.
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Intent intent = new Intent("com.connectedevice.action.DELAYED_CONNECTION");
			mBTService.sendBroadcast(intent);

		}
	}
}
