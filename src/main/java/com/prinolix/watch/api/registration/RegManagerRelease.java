/*
 * Turns registration and sample requests into rows of a local queue and then wakes the service
 * that sends them. Each public entry point first checks that a BluetoothService was set. The phone
 * and watch paths also need a registered user and a local device address. Each call then builds a
 * parent-first list of RegDBEntryWrapper pairs, linking each row to the row it depends on.
 * AsyncDBPut writes the list on a background thread, copying each parent's new id into its
 * children, and then sends ACTION_DB_ENTRY_ADDED to RegManagerService, which works through the
 * queue. The two callback fields hold the listener from the latest user call, and
 * registerUserFinished reports to it.
 */
package com.prinolix.watch.api.registration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.user.CDUser;

import java.util.ArrayList;
import java.util.List;

public class RegManagerRelease extends RegManager
{
    private static final String TAG = RegManagerRelease.class.getSimpleName();

    private Context mContext;
    private BluetoothService mBluetoothService;
    private CDServicePreferences mPrefs;

    /**
     * After any registerUser or updateUser call at most one of these two is non-null, and
     * registerUserFinished checks this one first.
     */
    private ICDServiceCallbacks mOldRegUserCallbacks = null;
    private ICDServiceCallbacks_v2.OnUserRegisteredCallback mNewRegUserCallback = null;

    public RegManagerRelease(Context context)
    {
	mContext = context;
	mPrefs = CDServicePreferences.getInstance(context);
    }

    @Override
    public void setBluetoothService(BluetoothService service)
    {
	mBluetoothService = service;
    }

    /**
     * Called by RegManagerService to notify about finished registration
     *
     * @param result
     *            true = registration successful, false = otherwise
     */
    @Override
    public void registerUserFinished(final boolean result)
    {
	if (mOldRegUserCallbacks != null)
	{
	    mOldRegUserCallbacks.onUserRegistered(result);
	}
	else if (mNewRegUserCallback != null)
	{
	    mNewRegUserCallback.onUserRegistered(result);
	}
    }

    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks cb)
    {
	// Clearing the other callback keeps a listener from an earlier call from also receiving this
	// result.
	mOldRegUserCallbacks = cb;
	mNewRegUserCallback = null;
	registerUser(user);
    }

    @Override
    public void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback cb)
    {
	mOldRegUserCallbacks = null;
	mNewRegUserCallback = cb;
	registerUser(user);
    }

    private void registerUser(CDUser user)
    {
	// With no BluetoothService nothing is stored or queued, but the callback chosen by the caller
	// stays set.
	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else
	{
	    CDServicePreferences.getInstance(mContext).setUser(user);
	    
	    UserRegistrationBuilder userReg = new UserRegistrationBuilder(user);
	    List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();

	    // null as associated entry
	    addRegUserEntry(entries, null, userReg.createJSON());

	    // The queued list holds the user row, the phone registration row linked to it, and the
	    // phone samples linked to the phone row. When a watch is connected it also holds the watch
	    // registration row linked to the phone row and the watch samples linked to that. With no
	    // watch connected the list has three rows.
	    AsyncDBPut asyncDBPut = new AsyncDBPut();
	    asyncDBPut.execute(entries);
	}
    }

    @Override
    public void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback)
    {
	mOldRegUserCallbacks = null;
	mNewRegUserCallback = callback;

	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else
	{
	    CDServicePreferences.getInstance(mContext).setUser(user);
	    
	    // Unlike registerUser, only the user row is queued here, without the phone and watch
	    // chain.
	    UserRegistrationBuilder userReg = new UserRegistrationBuilder(user);
	    List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();

	    // null as associated entry
	    addUpdateUserEntry(entries, userReg.createJSON());

	    AsyncDBPut asyncDBPut = new AsyncDBPut();
	    asyncDBPut.execute(entries);
	}
    }

    @Override
    public void registerPhone()
    {
	// A failed guard drops the request rather than keeping it for later. The guards are a missing
	// service, REG_STATE equal to STATE_USER_NOT_REG, or no local device address.
	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
	{
	    Log.d(TAG, "registerPhone: User is not logged in -> discard");
	}
	else if (mBluetoothService.getLocalDeviceAddress() == null)
	{
	    Log.d(TAG, "registerPhone: Device address is not available -> discard");
	}
	else
	{
	    List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
	    // null as associated entry
	    addRegPhoneEntry(entries, null);
	    // The phone registration row heads its own chain here, so it has no parent, while its
	    // samples and watch rows still link to it.
	    AsyncDBPut asyncDBPut = new AsyncDBPut();
	    asyncDBPut.execute(entries);
	}
    }

    @Override
    public void sendPhoneSamples(PhoneSamplesBuilder samples)
    {
	// Uses the same three guards as registerPhone; the caller's samples become a single row with
	// no parent.
	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
	{
	    Log.d(TAG, "sendPhoneSamples: User is not logged in -> discard");
	}
	else if (mBluetoothService.getLocalDeviceAddress() == null)
	{
	    Log.d(TAG, "sendPhoneSamples: Device address is not available -> discard");
	}
	else
	{
	    List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
	    // null as associated entry
	    addPhoneSamples(entries, null, samples);
	    AsyncDBPut asyncDBPut = new AsyncDBPut();
	    asyncDBPut.execute(entries);
	}
    }

    @Override
    public void registerWatch()
    {
	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
	{
	    Log.d(TAG, "registerWatch: User is not logged in -> discard");
	}
	else if (mBluetoothService.getLocalDeviceAddress() == null)
	{
	    Log.d(TAG, "registerWatch: Device address is not available -> discard");
	}
	else
	{
	    // Checking here as well means a disconnected watch causes no database write and no service
	    // start, since addRegWatchEntry alone would leave an empty list to execute.
	    if (mBluetoothService.isConnected())
	    {
		List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
		// null as associated entry
		addRegWatchEntry(entries, null);
		AsyncDBPut asyncDBPut = new AsyncDBPut();
		asyncDBPut.execute(entries);
	    }
	}
    }

    @Override
    public void sendWatchSamples(WatchSamplesBuilder samples, String deviceId)
    {
	if (mBluetoothService == null)
	{
	    Log.e(TAG, "BluetoothService has not been set");
	}
	else if (mPrefs.getInt(CDServicePreferences.PrefKey.REG_STATE) == CDServicePreferences.STATE_USER_NOT_REG)
	{
	    Log.d(TAG, "sendWatchSamples: User is not logged in -> discard");
	}
	else if (mBluetoothService.getLocalDeviceAddress() == null)
	{
	    Log.d(TAG, "sendWatchSamples: Device address is not available -> discard");
	}
	else
	{
	    // The caller's deviceId goes into the same row slot where addRegWatchEntry stores the MD5
	    // tracker id.
	    List<RegDBEntryWrapper> entries = new ArrayList<RegDBEntryWrapper>();
	    // null as associated entry
	    addWatchSamples(entries, null, samples, deviceId);
	    AsyncDBPut asyncDBPut = new AsyncDBPut();
	    asyncDBPut.execute(entries);
	}
    }

    /**
     * The user row is added before calling addRegPhoneEntry so that it precedes every row that
     * names it as parent.
     */
    private void addRegUserEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry, String user)
    {
	// user has no tracker at the moment
	RegDBEntry regUserEntry = new RegDBEntry(RegDBHelper.TYPE_REG_USER, user, "", 0);
	entries.add(new RegDBEntryWrapper(regUserEntry, associatedEntry));

	addRegPhoneEntry(entries, regUserEntry);
    }

    private void addUpdateUserEntry(List<RegDBEntryWrapper> entries, String user)
    {
	// user has no tracker at the moment
	RegDBEntry regUserEntry = new RegDBEntry(RegDBHelper.TYPE_REG_USER, user, "", 0);
	entries.add(new RegDBEntryWrapper(regUserEntry, null));
    }

    /**
     * The phone row is added before its samples and watch rows, so AsyncDBPut has assigned its id
     * before those children copy it.
     */
    private void addRegPhoneEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry)
    {
	PhoneRegistrationBuilder phoneRegBuilder = new PhoneRegistrationBuilder(mContext);
	RegDBEntry regPhoneEntry = new RegDBEntry(RegDBHelper.TYPE_REG_PHONE, phoneRegBuilder.createJSON(), "",
		0);
	entries.add(new RegDBEntryWrapper(regPhoneEntry, associatedEntry));

	PhoneSamplesBuilder phoneSamplesBuilder = new PhoneSamplesBuilder(mContext);
	phoneSamplesBuilder.addAppEvent("use");
	// Only when preferences mark the app version as updated are the "download" event and the app
	// version added; otherwise this method adds just "use".
	if (mPrefs.getBoolean(CDServicePreferences.PrefKey.APP_VERSION_UPDATED))
	{
	    phoneSamplesBuilder.addAppEvent("download");
	    phoneSamplesBuilder.setAppVersion(RegHelper.getAppVersion(mContext));
	}
	addPhoneSamples(entries, regPhoneEntry, phoneSamplesBuilder);

	addRegWatchEntry(entries, regPhoneEntry);
    }

    private void addPhoneSamples(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry,
	    PhoneSamplesBuilder samples)
    {
	// phone doesn't have a tracker
	RegDBEntry phoneSamplesEntry = new RegDBEntry(RegDBHelper.TYPE_PHONE_SAMPLES, samples.createJSON(), "",
		0);
	entries.add(new RegDBEntryWrapper(phoneSamplesEntry, associatedEntry));
    }

    private void addRegWatchEntry(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry)
    {
	// Without a connected watch nothing is added, so the chain ends at the phone rows.
	if (mBluetoothService.isConnected())
	{
	    DeviceInfo deviceInfo = DeviceInfo.getInstance();
	    WatchRegistrationBuilder watchRegBuilder = new WatchRegistrationBuilder(mContext,
		    mBluetoothService.getConnectedDeviceAddress(), mPrefs
		    .getString(CDServicePreferences.PrefKey.USERNAME), mBluetoothService.getConnectedDeviceName(),
		    deviceInfo.getDeviceManufacturer(), deviceInfo.getModelNumber(), deviceInfo
		    .getSerialNumber(), deviceInfo.getPnpId(), deviceInfo.getHardwareRevision());
	    RegDBEntry watchRegEntry = new RegDBEntry(RegDBHelper.TYPE_REG_WATCH, watchRegBuilder.createJSON(), "",
		    0);
	    entries.add(new RegDBEntryWrapper(watchRegEntry, associatedEntry));

	    WatchSamplesBuilder watchSamplesBuilder = new WatchSamplesBuilder(mContext,
		    mBluetoothService.getConnectedDeviceAddress());
	    watchSamplesBuilder.setFWRevision(deviceInfo.getFirmwareRevision());
	    watchSamplesBuilder.setSWRevision(deviceInfo.getSoftwareRevision());
	    watchSamplesBuilder.setPhonePairing();
	    
    	// Set tracker id
    	// It is defined as the MD5 sum of the string "username-BTMAC"
    	String trackerID = RegHelper.md5(mPrefs.getString(CDServicePreferences.PrefKey.USERNAME) + "-" + mBluetoothService.getConnectedDeviceAddress());
	    // For username u1 and address 00:11:22:33:44:55 the hashed string is
	    // "u1-00:11:22:33:44:55". The samples row is linked to the watch registration row added
	    // just above.
	    addWatchSamples(entries, watchRegEntry, watchSamplesBuilder, trackerID);
	}
    }

    private void addWatchSamples(List<RegDBEntryWrapper> entries, RegDBEntry associatedEntry,
	    WatchSamplesBuilder samples, String trackerID)
    {
	RegDBEntry watchSamples = new RegDBEntry(RegDBHelper.TYPE_WATCH_SAMPLES, samples.createJSON(), trackerID,
		0);
	entries.add(new RegDBEntryWrapper(watchSamples, associatedEntry));
    }

    /**
     * Only the action is sent, and the service's processNextEntry fetches the next row from the
     * database itself.
     */
    private void notifyEntryAdded()
    {
	Intent i = new Intent(mContext, RegManagerService.class);
	i.setAction(RegManagerService.ACTION_DB_ENTRY_ADDED);
	mContext.startService(i);
    }

    /**
     * Enter RegDBEntry list into database asynchronously
     */
    private class AsyncDBPut extends AsyncTask<List<RegDBEntryWrapper>, String, String>
    {
	public AsyncDBPut()
	{

	}

	@Override
	protected String doInBackground(List<RegDBEntryWrapper>... params)
	{
	    // This runs on a background thread, and only the first list passed to execute is read.
	    RegDBHelper db = RegDBHelper.getInstance(mContext);
	    List<RegDBEntryWrapper> entries = params[0];

	    for (RegDBEntryWrapper entry : entries)
	    {
		// Set associated ID
		if (entry.getAssociatedEntry() != null)
		{
		    // The parent must come earlier in the list, so that its setId call below has already
		    // run on the same object.
		    entry.getPrimaryEntry().setAssociatedId(entry.getAssociatedEntry().getId());
		}

		// Enter into DB
		long id = db.createEntry(entry.getPrimaryEntry());
		// Storing the new id on the shared entry object lets later wrappers that name it as their
		// associated entry read that id.
		entry.getPrimaryEntry().setId(id);
	    }

	    // The return value is unused because onPostExecute ignores its argument.
	    return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
	    // This runs on the main thread after every row of this batch is written, so the service is
	    // woken only once the whole chain is stored.
	    notifyEntryAdded();
	}
    }

    /**
     * Wrapper for two RegDBEntry classes; one "normal" entry and one associated entry
     */
    private class RegDBEntryWrapper
    {
	/**
	 * The same RegDBEntry object can be the primary entry of one wrapper and the associated entry
	 * of others.
	 */
	private RegDBEntry mPrimaryEntry;
	/**
	 * This is null for a row that heads a chain, and AsyncDBPut then leaves the row's associated
	 * id unset.
	 */
	private RegDBEntry mAssociatedEntry;

	public RegDBEntryWrapper(RegDBEntry primaryEntry, RegDBEntry associatedEntry)
	{
	    mPrimaryEntry = primaryEntry;
	    mAssociatedEntry = associatedEntry;
	}

	public RegDBEntry getPrimaryEntry()
	{
	    return mPrimaryEntry;
	}

	public RegDBEntry getAssociatedEntry()
	{
	    return mAssociatedEntry;
	}
    }
}
