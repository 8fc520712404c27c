/*
 * Runs a session login on a background thread and reports the outcome on this Handler's thread.
 * login() stores its arguments in fields and starts a thread whose run() calls Session.login, then
 * posts the result's enum name back in a Bundle. handleMessage rebuilds the LoginResult, routes it
 * to failure or success handling, and then notifies weakly held listeners. A failure ends the
 * client and the session unless an interactive login got wrong credentials and can ask again.
 */
package com.garbero.android.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.Version;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginHandler extends Handler implements Runnable {
	
	private static final String TAG = LoginHandler.class.getSimpleName();
	
	public static interface OnLoginFinishedListener {
		public abstract void onLoginFinished(LoginResult loginResult);
	}

	private Session session;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	private boolean interactiveLogin = false;

	/**
	 * Listeners are held through WeakReference so registering does not keep them alive; cleared
	 * entries are pruned during dispatch.
	 */
	private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();

	
	public boolean isInteractive() {
		return this.interactiveLogin;
	}

	public void setInteractive(final boolean interactive) {
		this.interactiveLogin = interactive;
	}

	public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		this.loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
	}

	public boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		return Common.removeFromReferencesList(this.loginFinishedListeners, lfl);
	}

	public void login(Session session, String email, String password,
			String appKey, Version appVersion) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null");
		}
		if (!(appKey != null && appKey.length() > 0)) {
			throw new IllegalArgumentException("App key must not be empty");
		}
		if (!(appVersion != null)) {
			throw new IllegalArgumentException("App version must be supplied");
		}
		LibLog.v(TAG, "Logging in as " + email);
		this.session = session;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		Thread loginThread = new Thread(this);
		loginThread.setName("GarberoLogin");
		loginThread.setPriority(Thread.MIN_PRIORITY);
		loginThread.start();
	}

	@Override
	public void run() {
		// This call runs on the login thread rather than on the Looper thread the Handler was
		// created on.
		LoginResult res = this.session.login(this.email, this.password,
				Common.getCurrentTimestamp(), this.appKey, this.appVersion);
		Message msg = obtainMessage();
		Bundle b = new Bundle();
		// The enum travels as its name, for example "WRONG_CREDENTIALS", and LoginResult.valueOf
		// in handleMessage turns it back into the constant.
		b.putString("result", res.toString());
		msg.setData(b);
		sendMessage(msg);
	}

	@Override
	public final void handleMessage(Message msg) {
		String resultString = msg.getData().getString("result");
		LoginResult res = LoginResult.valueOf(resultString);
		handleLoginResult(res);
	}
	
	private void handleLoginResult(final LoginResult loginResult) {
		if (loginResult.isFailure()) {
			handleLoginFailure(loginResult);
		} else {
			handleLoginSuccess(loginResult);
		}
		// Listeners are notified after failure or success handling, so they observe the state
		// after the client has finished or finalizeLogin has run.
		dispatchLoginFinished(loginResult);
	}

	private void dispatchLoginFinished(final LoginResult loginResult) {
		final Iterator<WeakReference<OnLoginFinishedListener>> it = loginFinishedListeners.iterator();
		while (it.hasNext()) {
			// get() returns null once the listener has been collected; that entry is dropped
			// through the iterator, which allows removal during iteration.
			final OnLoginFinishedListener lfl = it.next().get();
			if (lfl != null) {
				lfl.onLoginFinished(loginResult);
			} else {
				it.remove();
			}
		}
	}
	
	private void handleLoginFailure(final LoginResult loginResult) {
		switch (loginResult) {
			case WRONG_CREDENTIALS:
				// For non-interactive logins, the cached "email" and "password" values are deleted
				// when the server rejects them.
				if (!this.interactiveLogin) {
					forgetStoredCredentials();
				}
				break;
		}
		// Only an interactive WRONG_CREDENTIALS result keeps things running; every other failure
		// finishes the client, schedules the session's end and dispatches a failed login finish.
		final boolean askAgain = (this.interactiveLogin && loginResult == LoginResult.WRONG_CREDENTIALS);
		if (!askAgain) {
			this.session.getClient().finish();
			this.session.scheduleEnd();
			Garbero.dispatchLoginFinish(false);
		}
	}
	
	private void forgetStoredCredentials() {
		this.session.getClient().deleteCachedValue("email");
		this.session.getClient().deleteCachedValue("password");
	}
	
	private void handleLoginSuccess(final LoginResult loginResult) {
		// Update handling is skipped when ClientConfig ignores updates; finalizeLogin runs in
		// either case.
		if (!ClientConfig.get().ignoresUpdates()) {
			handlePossibleUpdates(loginResult);
		}
		this.session.getClient().finalizeLogin();
	}

	private void handlePossibleUpdates(final LoginResult loginResult) {
		final Bootstrap bs = this.session.getBootstrap();
		if (loginResult == LoginResult.CANT_RUN) {
			// TODO: "disallow_run" warning
		}
		if (bs != null && bs.hasUpdate()) {
			// TODO: "update" warning
		}
		Garbero.getClient().getAppInfo().getVersion();
	}
}
