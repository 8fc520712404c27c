package com.garbero.android.session;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.ConditionFilters;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.device.conditions.Condition;
import com.garbero.android.logic.Client;
import com.garbero.android.messages.BaseMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.util.Common;
import com.garbero.android.util.ConstrainedBuffer;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Strings;
import com.garbero.android.variant.Version;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session {
	public static final String TAG = Session.class.getSimpleName();
	public static final String SESSION_LOCAL_PREFIX = "$local$";

	private Client client;

	private boolean anonymous = false;
	private String sessionKey = null;
	private Bootstrap bootstrap = null;
	private ConditionFilters configuration = null;
	private Storage storage = null;

	/**
	 * No capacity is given, so adding packets never blocks for lack of room.
	 */
	private final BlockingQueue<ConstrainedBuffer<String>> packets = new LinkedBlockingQueue<ConstrainedBuffer<String>>();
	private long lastMessageTime = System.currentTimeMillis();
	
	private boolean offlineMode = true;
	private long lastPostTime = System.currentTimeMillis();
	private Thread thread;
	
	private static final long PACKET_POLL_TIMEOUT = 60;
	
	/**
	 * Volatile so that a change made by one thread is seen by another without locking.
	 */
	private volatile boolean ending = false;

	public Session(Client client, String sessionKey) {
		init(client);
		
		// A null key is rejected; sessions without a key are built by the single-argument
		// constructor.
		if (sessionKey == null) {
			throw new IllegalArgumentException("Invalid session key.");
		}
		
		this.sessionKey = sessionKey;
		storage = new Storage(client, sessionKey);
		bootstrap = storage.getBootstrap();

		updateThreadName();
		
		tryToStartInOnlineMode();
	}

	public Session(Client client) {
		init(client);
		
		switchToOfflineMode();
		// sessionKey is still null here, so the SessionInfo carries a null key and isInitialized()
		// reports false for this session.
		SessionInfo si = new SessionInfo(Common.getCurrentTimestamp(), "anonymous@sdk.example", "", null, null, (String)null, sessionKey, null, null);
		storage = new Storage(client, si);
	}

	/**
	 * Returns parent client object.
	 */
	public Client getClient() {
		return client;
	}
	
	/**
	 * Returns the session key.
	 */
	public synchronized String getSessionKey() {
		return sessionKey;
	}

	/**
	 * @return whether the session is initialized (has a session key) 
	 */
	public boolean isInitialized() {
		return sessionKey != null;
	}
	
	/**
	 * @return whether the session is anonymous
	 * 
	 * @throws IllegalStateException if session not initialized
	 */
	public boolean isAnonymous() {
		// Checked first so that an uninitialized session never reports the default false as its
		// anonymous state.
		if (!isInitialized()) {
			throw new IllegalStateException("Session not initialized yet");
		}
		
		return anonymous;
	}

	/**
	 * @return whether this is the active session object associated with the client.
	 */
	public boolean isActive() {
		// Identity comparison, so this is true only for the exact object the client holds, not for
		// another session with the same key.
		return this == getClient().getActiveSession();
	}

	/**
	 * @return the current Bootstrap object; can be null if the session isn't online
	 */
	public boolean canRunPlaceholderNeverCalled() {
		return false;
	}
}
