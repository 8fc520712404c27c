package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class RegistrationReqSendTimer
{
    private static final String TAG = RegistrationReqSendTimer.class.getSimpleName();
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in an int.
     */
    private static final int REGISTRATION_REQUEST_PENDING_TIMEOUT = 1000 * 60 * 60 * 12; // 12h

    private Timer mTimer;
    private Context mContext;

    /**
     * Default constructor. Context will be used for reference to the service for starting new intents
     * 
     * @param context
     *            Environment context for reference to the service
     */
    public RegistrationReqSendTimer(Context context)
    {
	mContext = context;
	startNewTimer();
    }

    /**
     * Stop the timer and reset it to a state where it can not be able to process any timeouts
     */
    public void stopTimer()
    {
	if (mTimer != null)
	{
	    mTimer.cancel();
	    mTimer.purge();

	    // Mark the timer as invalid (irrecoverable)
	    mTimer = null;
	}
    }

    /**
     * Start the timer with a default delay and interval of 1/2 day
     */
    private void startNewTimer()
    {
	// Create new timer

	mTimer = new Timer();
	// A period is given, but RegReqTimeout cancels the timer on its first run, so it fires once.
	// Another check needs a new instance.
	mTimer.schedule(new RegReqTimeout(), REGISTRATION_REQUEST_PENDING_TIMEOUT, REGISTRATION_REQUEST_PENDING_TIMEOUT);
    }

    /**
     * Timeout management class for cyclic checking of pending registration requests
     *
     */
    class RegReqTimeout extends TimerTask
    {
	@Override
	public void run()
	{
	    Log.d(TAG, "Registration request timeout -> check for pending request");

	    // Cancelling here prevents repeats. mTimer is not cleared, so a later stopTimer() still
	    // runs cancel() and purge(), which have no effect on a cancelled Timer.
	    mTimer.cancel();

	    Intent i = new Intent(mContext, RegManagerService.class);
	    i.setAction(RegManagerService.ACTION_CHECK_PENDING_REGISTRATION);
	    // RegManagerService handles this action by calling processNextEntry() to retry stored
	    // entries.
	    mContext.startService(i);
	}
    }
}
