/*
 * Watches a reconnection attempt after an OAD failure: 75 s after construction the one-shot task
 * logs and broadcasts an OAD-reconnection-failed intent through the service, unless stopTimer runs
 * first. The timer is armed only in the constructor, so each attempt needs a new instance.
 */
package com.prinolix.watch.api.bt_service;

import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class ReconnAttemptAfterOadFailTimer
{
    /**
     * Log lines use ConnectionCheckTimer's simple name as their tag.
     */
    private static final String TAG = ConnectionCheckTimer.class.getSimpleName();
    private static final int ATTEMPT_CHECK_TIMEOUT = 75 * 1000; // 75 seconds
    final BluetoothService mBTService;
    private Timer mTimer;

    public ReconnAttemptAfterOadFailTimer(BluetoothService btService)
    {
        mBTService = btService;

        startNewTimer();
    }

    /**
     * Nulls mTimer after cancelling, so repeated calls change nothing.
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
        mTimer.schedule(new AttemptCheckTimeout(), ATTEMPT_CHECK_TIMEOUT);
    }

    class AttemptCheckTimeout extends TimerTask
    {
        @Override
        public void run()
        {
            Log.d(TAG, "Oad retry connection check timeout -> check connection");

            // Lets the timer thread end after this run; the broadcast is sent even if this throws.
            try
            {
                mTimer.cancel();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
			Intent intent = new Intent("com.connectedevice.action.ACTION_OAD_RECONNECTION_FAILED");
			mBTService.sendBroadcast(intent);
        }
    }
}
