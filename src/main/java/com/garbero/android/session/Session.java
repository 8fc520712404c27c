package com.garbero.android.session;

import com.garbero.android.common.AppInfo;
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
import com.garbero.android.util.Protocol;
import com.garbero.android.util.Strings;
import com.garbero.android.variant.Constants;
import com.garbero.android.variant.Version;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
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
	
	private volatile boolean offlineMode = true;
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
		// Until login the session has a local key, which names its storage; isInitialized()
		// reports false for it.
		sessionKey = SESSION_LOCAL_PREFIX + UUID.randomUUID();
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
	 * @return whether the session is initialized (has a session key from the server) 
	 */
	public boolean isInitialized() {
		return sessionKey != null && !sessionKey.startsWith(SESSION_LOCAL_PREFIX);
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

	private void init(Client client) {
		this.client = client;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
	}

	void updateThreadName() {
		thread.setName("GarberoSession " + sessionKey);
	}

	/**
	 * Starts the worker of a stored session: it logs in again if the session never did, then
	 * sends the session's packets and ends.
	 */
	void tryToStartInOnlineMode() {
		thread.start();
	}

	/**
	 * Sends packets as they are queued, and the current buffer when it has grown too old, until
	 * the session ends.
	 */
	private void work() {
		if (offlineMode && !resume()) {
			return;
		}
		while (!ending || !packets.isEmpty()) {
			ConstrainedBuffer<String> packet = null;
			try {
				packet = packets.poll(PACKET_POLL_TIMEOUT, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			synchronized (this) {
				if (packet == null && storage.constrainedBuffer.isFull()) {
					packet = storage.constrainedBuffer;
				}
			}
			if (packet != null && !offlineMode) {
				new PacketSender(this).sendPacket(packet);
			}
		}
	}

	private boolean resume() {
		if (sessionKey.startsWith(SESSION_LOCAL_PREFIX)) {
			// A session that ended before its first login attempt has no application data of its own.
			AppInfo app = client.getAppInfo();
			LoginResult result = login(storage.getEmail(), storage.getPassword(), storage.getTimestamp(),
					storage.getAppKey() != null ? storage.getAppKey() : app.getApiKey(),
					storage.getAppVersion() != null ? storage.getAppVersion() : app.getVersion());
			if (result.isFailure()) {
				discard();
			}
			if (result != LoginResult.OK) {
				return false;
			}
		}
		offlineMode = false;
		packets.addAll(storage.getPackets());
		scheduleEnd();
		return true;
	}

	/**
	 * Logs in at the server; on success the session takes the server's key and bootstrap and goes
	 * online.
	 */
	public LoginResult login(String email, String password, double timestamp, String appKey, Version appVersion) {
		Tree condition = Condition.initial(client.getContext());
		synchronized (this) {
			storage.updateSessionInfo(new SessionInfo(timestamp, email, password, appKey, appVersion, condition,
					sessionKey, null, null));
		}
		Tree request = new Tree();
		request.setValue(Protocol.LC.EMAIL, email);
		request.setValue(Protocol.LC.PASSWORD, password);
		request.setValue(Protocol.LC.APP_KEY, appKey);
		request.attachTree(Protocol.LC.APP_VERSION, appVersion.toTree());
		request.attachTree(Protocol.LC.LIBRARY_VERSION, client.getClientVersion().toTree());
		request.setValue(Protocol.CC.TIMESTAMP, timestamp);
		request.attachTree(Protocol.LC.INITIAL_CONDITION, condition);
		JSONObject response;
		try {
			response = Network.sendRequest(Constants.LOGIN_TARGET, request.toMinifiedJSON());
		} catch (IOException e) {
			LibLog.w(TAG, "Login failed: " + e);
			return LoginResult.OFFLINE;
		}
		LoginResult result = response == null ? LoginResult.OFFLINE
				: LoginResult.fromStatus(response.optString(Protocol.CC.STATUS));
		String key = response == null ? null : response.optString(Protocol.CC.SESSION_KEY, null);
		JSONObject bs = response == null ? null : response.optJSONObject(Protocol.LC.BOOTSTRAP);
		Bootstrap bootstrap = bs == null ? null : Bootstrap.fromJSONObject(bs);
		if (result != LoginResult.OK || key == null || key.length() == 0 || bootstrap == null) {
			return result == LoginResult.OK ? LoginResult.OFFLINE : result;
		}
		synchronized (this) {
			this.bootstrap = bootstrap;
			this.configuration = bootstrap.getConfiguration();
			storage.updateSessionInfo(new SessionInfo(timestamp, email, password, appKey, appVersion, condition, key,
					bootstrap, null));
			this.sessionKey = key;
			updateThreadName();
		}
		if (!bootstrap.allowsRunning()) {
			return LoginResult.CANT_RUN;
		}
		switchToOnlineMode();
		return LoginResult.OK;
	}

	/**
	 * Stores the message unless the server's configuration drops it or forbids logging. When
	 * online, a full buffer and an issue are queued for sending at once.
	 */
	public synchronized void putMessage(BaseMessage message) {
		if ((bootstrap != null && !canLog())
				|| (configuration != null && configuration.filterMessage(message.getGroup(), message.getData()) == null)) {
			return;
		}
		ConstrainedBuffer<String> buffer = storage.storeMessage(message.toJSON());
		if (!offlineMode && (buffer.isFull() || message instanceof IssueMessage)) {
			packets.offer(buffer);
		}
	}

	/**
	 * Queues the current buffer for sending, if the session is online.
	 */
	public synchronized void upload() throws InterruptedException {
		if (!offlineMode) {
			packets.put(storage.constrainedBuffer);
		}
	}

	public void scheduleEnd() {
		ending = true;
	}

	/**
	 * Ends the session: sends what is buffered if online and waits for the worker to finish.
	 */
	public void end() {
		packets.offer(storage.constrainedBuffer);
		scheduleEnd();
		if (thread.isAlive() && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Drops a stored session that the server does not know: its packets are deleted and its
	 * folder handed to the cleaner.
	 */
	public void discard() {
		scheduleEnd();
		packets.clear();
		for (ConstrainedBuffer<String> packet : storage.getPackets()) {
			try {
				packet.deleteStorage();
			} catch (IOException e) {
				LibLog.e(TAG, "Cannot delete " + packet.getStorageFile());
			}
		}
		client.getSessionCleaner().clean(sessionKey);
	}

	public void switchToOfflineMode() {
		offlineMode = true;
	}

	/**
	 * Goes online, starting the worker if it has not run yet, and queues the current buffer.
	 */
	public void switchToOnlineMode() {
		offlineMode = false;
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		}
		try {
			upload();
		} catch (InterruptedException e) {
		}
	}

	public boolean isOffline() {
		return offlineMode;
	}

	public boolean canLog() {
		return bootstrap != null && bootstrap.allowsLogging();
	}

	public ConditionFilters getConfiguration() {
		return configuration;
	}

	/**
	 * @return the current Bootstrap object; can be null if the session never logged in
	 */
	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	public Storage getStorage() {
		return storage;
	}
}
