/*
 * Repeating trigger: the constructor starts a timer that, one second later and every 60 s after,
 * logs and broadcasts a second-address-try intent through the service. The task never cancels
 * itself, so it keeps firing until stopTimer is called.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SecondConnectionTimer
{
	private static final String TAG = SecondConnectionTimer.class.getSimpleName();
	private static final  int TIMEOUT = 65 * 1000; //65 seconds
    private static final  int TIMEOUT2 = 60 * 1000; //60 seconds
	final BluetoothService mBTService;
	private Timer mTimer;

	public SecondConnectionTimer(BluetoothService btService)
	{
		mBTService = btService;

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
		// Example: started at t=0, broadcasts go out at 1 s, 61 s, 121 s and on; with fixed-delay
		// scheduling a late run shifts every later one.
		mTimer = new Timer();
		//the try second address timer needs to be invoked every minute
        mTimer.schedule(new SecondConnectionTimeout(), 1 * 1000, TIMEOUT2); // ms
	}

	class SecondConnectionTimeout extends TimerTask
	{
		@Override
		public void run()
		{
            Log.d(TAG, "Time to try second address");
            Intent intent = new Intent("com.connectedevice.action.SECOND_ADDRESS_TRY_TIMEOUT");
            mBTService.sendBroadcast(intent);
		}
	}
}
