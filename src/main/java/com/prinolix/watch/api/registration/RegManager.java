/*
 * Defines the registration contract: user registration with either callback style, user updates,
 * phone and watch registration, and sample uploads built by PhoneSamplesBuilder or
 * WatchSamplesBuilder. Every one of these is abstract, so behavior depends on the subclass;
 * RegManagerMock, for one, stores the user and reports success without network calls. The static
 * getIntentFilter lets receivers listen for the ACTION_USER_REGISTERED broadcast.
 */
package com.prinolix.watch.api.registration;

import android.content.IntentFilter;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.user.CDUser;

public abstract class RegManager {
	public static final String ACTION_USER_REGISTERED = "com.prinolix.watch.api.registration.RegManager.UserRegistered";

	public static final String EXTRA_RESULT = "com.prinolix.watch.api.registration.RegManager.Result";

	public abstract void registerUserFinished(boolean registered);
	public abstract void registerUser(CDUser user, ICDServiceCallbacks callback);
	public abstract void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);
	public abstract void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback);
	public abstract void registerPhone();
	public abstract void setBluetoothService(BluetoothService service);
	public abstract void sendPhoneSamples(PhoneSamplesBuilder builder);

	public abstract void registerWatch();
	public abstract void sendWatchSamples(WatchSamplesBuilder builder, String eventName);
	
	/**
	 * Returns a new filter on each call that matches only ACTION_USER_REGISTERED, so a receiver
	 * registered with it gets no other actions.
	 */
	public static IntentFilter getIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        
        intentFilter.addAction(ACTION_USER_REGISTERED);
        return intentFilter;
    }
}
