package com.prinolix.watch.api.registration;

import android.content.Context;

import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.CDServicePreferences;
import com.prinolix.watch.api.user.CDUser;

/**
 * Makes no network calls. The user methods store the user, set REG_STATE to STATE_USER_IS_REG and
 * report success at once. Phone, watch and sample calls do nothing.
 */
public class RegManagerMock extends RegManager {
	private CDServicePreferences mPrefs;
	
	public RegManagerMock(Context context) {
		mPrefs = CDServicePreferences.getInstance(context);
	}

	@Override
	public void setBluetoothService(BluetoothService btService) {
	}

	@Override
	public void registerUserFinished(boolean result) {
	}

	@Override
	public void registerUser(CDUser user, ICDServiceCallbacks callback) {
		mPrefs.setUser(user);
		mPrefs.putInt(CDServicePreferences.PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
		// Runs on the caller's thread after the state is saved, so the callback already sees
		// STATE_USER_IS_REG. The callback must not be null.
		callback.onUserRegistered(true);
	}

	@Override
	public void registerUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback) {
		mPrefs.setUser(user);
		mPrefs.putInt(CDServicePreferences.PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
		callback.onUserRegistered(true);
	}

	@Override
	public void updateUser(CDUser user, ICDServiceCallbacks_v2.OnUserRegisteredCallback callback) {
		// An update is handled exactly like a first registration.
		mPrefs.setUser(user);
		mPrefs.putInt(CDServicePreferences.PrefKey.REG_STATE, CDServicePreferences.STATE_USER_IS_REG);
		callback.onUserRegistered(true);
	}

	@Override
	public void registerPhone() {
	}

	@Override
	public void sendPhoneSamples(PhoneSamplesBuilder builder) {
	}

	@Override
	public void registerWatch() {
	}

	@Override
	public void sendWatchSamples(WatchSamplesBuilder builder, String address) {
	}

}
