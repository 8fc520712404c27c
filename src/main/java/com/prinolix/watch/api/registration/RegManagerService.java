package com.prinolix.watch.api.registration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * IntentService handles intents one at a time on one worker thread. Because of this, the flags
 * below are never accessed by two handlers at once.
 */
public class RegManagerService extends IntentService
{
    private static final String TAG = RegManagerService.class.getSimpleName();

    public static final String ACTION_DB_ENTRY_ADDED = "com.connectedevice.RegManagerService.action.DB_ENTRY_ADDED";
    public static final String ACTION_CHECK_PENDING_REGISTRATION = "com.connectedevice.RegManagerService.action.CHECK_PENDING_REGISTRATION";
    public static final String ACTION_ENTRY_FINISHED = "com.connectedevice.RegManagerService.action.ENTRY_FINISHED";
    public static final String ACTION_CONNECTIVITY_RESTORED = "com.connectedevice.RegManagerService.action.CONNECTIVITY_RESTORED";
    public static final String ACTION_PERIODIC_EVENT = "com.connectedevice.RegManagerService.action.PERIODIC_EVENT";
    public static final String ACTION_NON_PERIODIC_EVENT = "com.connectedevice.RegManagerService.action.NON_PERIODIC_EVENT";
    public static final String EXTRA_RESULT = "com.connectedevice.RegManagerService.extra.RESULT";
    public static final String EXTRA_JSON = "com.connectedevice.RegManagerService.extra.JSON";
    public static final String EXTRA_DELETE_ASSOCIATED_ENTRIES = "com.connectedevice.RegManagerService.extra.DELETE_ASSOCIATED_ENTRIES";
    public static final String EXTRA_ENTRY_ID = "com.connectedevice.RegManagerService.extra.ENTRY_ID";

    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_NETWORK_ERROR = 1;
    public static final int RESULT_OTHER_ERROR = 2;

    private Context mContext;
    /**
     * At most one request is in flight. The flag is set before an entry is sent, and cleared on a
     * finished result or when the queue is empty.
     */
    private boolean mIsProcessingRequest = false;
    /**
     * Ensures the retry timer is started only once per period of pending errors. It is cleared
     * when the queue runs empty.
     */
    private boolean mPendingRequestAvailable = false;
    private RegistrationReqSendTimer mRegistrationReqSendTimer = null;

    public RegManagerService()
    {
	super("RegManagerService");
    }

    @Override
    public void onCreate()
    {
	super.onCreate();
	mContext = this.getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
	final String action = intent.getAction();
	Log.d(TAG, String.format("action was %s", action));
	if (ACTION_DB_ENTRY_ADDED.equals(action))
	{
	    processNextEntry();
	}
	else if (ACTION_ENTRY_FINISHED.equals(action))
	{
	    // A missing entry ID defaults to 0. A missing result counts as RESULT_OTHER_ERROR.
	    final long id = intent.getLongExtra(EXTRA_ENTRY_ID, 0);
	    final int result = intent.getIntExtra(EXTRA_RESULT, RESULT_OTHER_ERROR);
	    final boolean deleteAssociatedEntries = intent.getBooleanExtra(EXTRA_DELETE_ASSOCIATED_ENTRIES, false);
	    handleEntryFinished(id, result, deleteAssociatedEntries);
	}
	else if (ACTION_CONNECTIVITY_RESTORED.equals(action))
	{
	    handleConnectivityRestored();
	}
	else if (ACTION_PERIODIC_EVENT.equals(action))
	{
	    handlePeriodicEvent();
	}
	else if (ACTION_NON_PERIODIC_EVENT.equals(action))
	{
	    handleNonPeriodicEvent();
	}
	else if (ACTION_CHECK_PENDING_REGISTRATION.equals(action))
	{
	    handlePendingRequests();
	}
    }

    private void processNextEntry()
    {
	// Proceed only if there is no ongoing REST request processing
	if (!mIsProcessingRequest)
	{
	    // Now, a REST request will be in process no matter what the result is
	    mIsProcessingRequest = true;

	    // Get the next entry from the local database - might be null
	    RegDBEntry entry = RegDBHelper.getInstance(mContext).getNextEntry();

	    Log.d(TAG, "processNextEntry: " + entry);

	    // No more entries -> stop processing, return to idle state
	    if (entry == null)
	    {
		// Set to initial state (no REST request processing ongoing and no pending registration)
		mIsProcessingRequest = false;
		mPendingRequestAvailable = false;

		// Setup checking procedures for pending requests
		RegDBHelper.getInstance(mContext).updateAllProcessStatus();
	    }
	    // Process entry
	    else
	    {
		switch (entry.getType())
		{
		    case RegDBHelper.TYPE_REG_USER:
			UserRegistration userRegistration = new UserRegistration(mContext, entry.getId());
			userRegistration.register(entry.getJson());
			break;
		    case RegDBHelper.TYPE_REG_PHONE:
			PhoneRegistration phoneRegistration = new PhoneRegistration(mContext, entry.getId());
			phoneRegistration.register(entry.getJson());
			break;
		    case RegDBHelper.TYPE_REG_WATCH:
			WatchRegistration watchRegistration = new WatchRegistration(mContext, entry.getId());
			watchRegistration.register(entry.getJson());
			break;
		    case RegDBHelper.TYPE_PHONE_SAMPLES:
			PhoneSamples phoneSamples = new PhoneSamples(mContext, entry.getId());
			phoneSamples.send(entry.getJson());
			break;
		    case RegDBHelper.TYPE_WATCH_SAMPLES:
			WatchSamples watchSamples = new WatchSamples(mContext, entry.getId(), entry.getDeviceId());
			watchSamples.send(entry.getJson());
			break;
		}
	    }
	}
    }

    private void handleEntryFinished(long entryId, int result, boolean deleteAssociatedEntries)
    {
	Log.d(TAG, "handleEntryFinished(); entryID: " + entryId + " result: " + result);

	// No network connectivity -> wait for network connectivity restored event
	if (result == RESULT_NO_NETWORK_ERROR)
	{
	    Log.d(TAG, "Wait for connectivity");

	    // Let processing be enabled once connectivity is restored
	    mIsProcessingRequest = false;
	}
	// Success -> try next entry
	else if (result == RESULT_OK)
	{
	    // Let processing be enabled since processNextEntry() will either earn the next entry or reset the state
	    // flag by itself
	    mIsProcessingRequest = false;

	    // Delete from local database
	    RegDBHelper.getInstance(mContext).deleteEntry(entryId);

	    // Delete associated entries
	    if (deleteAssociatedEntries)
	    {
		RegDBHelper.getInstance(mContext).deleteAllAssociatedEntries(entryId);
	    }

	    // Process next entry
	    processNextEntry();
	}
	// Some other error -> set flag and process next entry
	else if (result == RESULT_OTHER_ERROR)
	{
	    Log.d(TAG, "some error received");

	    // Let processing be enabled since processNextEntry() will either earn the next entry or reset the state flag
	    // by itself
	    mIsProcessingRequest = false;

	    // Set flagged state (a value different to 0)
	    RegDBHelper.getInstance(mContext).updateProcessStatus(entryId, 1);

	    // If this is the first additional entry start the timer
	    if (!mPendingRequestAvailable)
	    {
		mPendingRequestAvailable = true;

		// Add timer for pending registration - in case a long time like half a day no affirmance has been received
		// from the server
		startRegistrationReqTimer();
	    }

	    // Process entry
	    processNextEntry();
	}
    }

    private void handleConnectivityRestored()
    {
	// Try sending the next entry to the server
	processNextEntry();
    }

    private void handlePeriodicEvent()
    {
	// TODO: Implement handling
    }

    private void handleNonPeriodicEvent()
    {
	// TODO: Implement handling
    }

    private void handlePendingRequests()
    {
	// Retry DB entries with set flag
	processNextEntry();
    }

    /**
     * Start the timer with a default delay and interval of 1/2 day
     */
    private void startRegistrationReqTimer()
    {
	Log.d(TAG, "Start looking for pending registration request");

	// Stopping the old timer first ensures at most one timer runs.
	stopRegistrationReqTimer();
	mRegistrationReqSendTimer = new RegistrationReqSendTimer(mContext);
    }

    /**
     * Stop timer for pending registration requests
     */
    private void stopRegistrationReqTimer()
    {
	Log.d(TAG, "Stop looking for pending registration request");

	if (mRegistrationReqSendTimer != null)
	{
	    mRegistrationReqSendTimer.stopTimer();
	    mRegistrationReqSendTimer = null;
	}
    }
}
