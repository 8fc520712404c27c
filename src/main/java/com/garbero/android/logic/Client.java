package com.garbero.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.AppInfo;
import com.garbero.android.common.ConditionFilters;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.messages.ConditionMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.Session;
import com.garbero.android.session.Storage;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;
import com.garbero.android.variant.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds all known sessions, one of which is active, and routes logs, issues, conditions and
 * crashes into the active session. The active session exists from construction until finish();
 * after finish() the put* methods throw IllegalStateException.
 */
public class Client {

    private final static String TAG = "GarberoClient";

    private List<Session> sessions;
	private Session activeSession;
    private Context context;
    private IdentifyHandler identifyHandler;

	// Login handler, used on actual login
	private LoginHandler loginHandler;
	// Condition watcher handler
	private ConditionWatcher conditionWatcher;
	// Session cleaning handler
	private SessionCleaner sessionCleaner;

	private AppInfo appInfo;

	/** Should we start actual login procedure,
	    can be cancelled by cancelLogin */
	private boolean shouldLogin = true;

	/** Are we on emulator/debugger */
	private boolean emulatorOrDebug = false;

	/** Retrieved identify response, in case of no response null */
	private AtomicReference<IdentifyResponse> identifyResponse
			= new AtomicReference<IdentifyResponse>();

	/** Identify request latch */
	private CountDownLatch identifyRequestLatch = new CountDownLatch(1);

	private String description = "";

    public Client(Context context) {
        this.context = context;
        this.sessions = new ArrayList<Session>();
		// Emulator or debugger detection runs only when the static config enables it. If
		// ClientConfig.load has not run yet, the source default (true) applies.
		this.emulatorOrDebug = ClientConfig.get().checkForEmulator() &&
			(DeviceUtils.isEmulator(context) || Debug.isDebuggerConnected());

        this.identifyHandler = new IdentifyHandler();
        // The listener must be registered before any identify can finish, because it releases the
        // latch that retrieveIdentifyResponse waits on.
        this.identifyHandler.addOnIdentifyFinishedListener(identifyFinishedListener);
		this.loginHandler = new LoginHandler();
		this.conditionWatcher = new ConditionWatcher(this); // Condition watcher is unique for all sessions
		this.sessionCleaner = new SessionCleaner(this);

        // A session always exists after construction, so putIssue, putLog and putCondition do not
        // throw until finish() clears it.
        Session session = new Session(this); // create new active session (online or offline)
        this.sessions.add(session);
        this.activeSession = session;
    }

	/**
	 * Returns app init context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * App info if initialized
	 */
	public AppInfo getAppInfo() { return appInfo; }

	/**
	 * Retrieves login handler
	 * @return login handler
	 */
	public LoginHandler getLoginHandler() { return loginHandler; }


	/**
	 * Retrieves condition watcher handler
	 * @return condition watcher
	 */
	public ConditionWatcher getConditionWatcher() { return conditionWatcher; }

	/**
	 * Retrieves session cleaner handler
	 * @return cleaner
	 */
	public SessionCleaner getSessionCleaner() { return sessionCleaner; }

	/**
	 * Are we currently on emulator/debugger
	 */
	public boolean isOnEmulatorOrDebugged() { return emulatorOrDebug; }

    /**********************************************************************************
     * Sessions
     **********************************************************************************/
    public Collection<Session> getSessions() {
		return sessions;
	}

	/** Returns active session */
	public Session getActiveSession() {
		return activeSession;
	}

	private void saveAppInfo(String apiKey, Version ver) {
		String appName = com.garbero.android.util.System.getApplicationName(context, context.getPackageName());
		this.appInfo = new AppInfo(appName, ver, apiKey);
	}

    /**
     * The default is a sentinel that no user would type as an email. Getting it back means no
     * "email" key is cached, which is treated as a first login.
     */
    private boolean isFirstLogin() {
        // check login email
        String loginEMail = uncacheValue(
                "email",
                "0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail");
        return loginEMail.equals("0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail");
    }

    /**
     * Both arguments are checked before saveAppInfo, so appInfo is never built from an empty key
     * or a null version.
     */
    public void scheduleLogin(String apiKey, Version ver, long time) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }

		if (ver == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		saveAppInfo(apiKey, ver);

		String email = uncacheValue(
				"email",
				"anonymous@sdk.example");

		Strings.getNameFromEmail(email);
		double now_ms = Common.getCurrentTimestamp();

		// run login process
		this.login(now_ms, apiKey, ver);
    }

    // Aborting login procedure
    public void cancelLogin() {
        this.shouldLogin = false;
    }

	/**
	 * Returns at once if a response is already stored; otherwise blocks until the identify
	 * listener counts the latch down. The latch has a count of 1, so once released later calls
	 * never wait. The result is null if a null response was delivered.
	 */
	public IdentifyResponse retrieveIdentifyResponse() {
		IdentifyResponse resp = this.identifyResponse.get();
		if (resp == null) {
			LibLog.d(TAG, "Waiting for identify response to arrive...");
			Common.waitOnLatch(this.identifyRequestLatch);
			LibLog.d(TAG, "Identify response arrived");
			resp = this.identifyResponse.get();
		}

		return resp;
	}

	/**********************************************************************************
	 * Runs login with the current timestamp
	 **********************************************************************************/
    public void login(String apiKey, Version appVersion) {
		this.saveAppInfo(apiKey, appVersion);
		this.login(Common.getCurrentTimestamp(), apiKey, appVersion);
    }

	/**********************************************************************************
	 * Runs login of the active session through the login handler
	 **********************************************************************************/
    void login(double timestamp, String apiKey, Version appVersion){
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must not be empty");
        }
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		this.saveAppInfo(apiKey, appVersion);

		if (!shouldLogin) {
			return;
		}

		// Login always uses the fixed anonymous address and an empty second argument, whatever
		// email is cached.
		loginHandler.login(activeSession, "anonymous@sdk.example", "", apiKey, appVersion);
	}

	private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener
            = new IdentifyHandler.OnIdentifyFinishedListener() {
        @Override
        public void onIdentifyFinished(IdentifyResponse iResp) {
			// The response is stored before the latch is released, so a thread woken in
			// retrieveIdentifyResponse reads the new value.
			identifyResponse.set(iResp);
			identifyRequestLatch.countDown();

            // This expects appInfo to have been set by an earlier scheduleLogin or login call.
            login(appInfo.getApiKey(), appInfo.getVersion()); // run login once identification is done
        }
    };

	/**********************************************************************************
	 * Finalizes login: dispatches login event, hooks conditions,
	 * uploads stored sessions and cleans completed ones
	 **********************************************************************************/
	public void finalizeLogin() {
		// Nothing happens unless the active session can log. One condition hook is added per
		// filter in its configuration.
		if (activeSession != null && activeSession.canLog()){
			Garbero.dispatchLoginFinish(true); // dispatch login event
			// hook conditions and try to upload stored sessions
			if (conditionWatcher != null &&
				activeSession.getConfiguration() != null &&
				activeSession.getConfiguration().getConditionFilter() != null){
				// Hook condition watcher for each filter in the list.
				for(ConditionFilters.Filter f : activeSession.getConfiguration().getConditionFilter()){
					conditionWatcher.hook(f);
				}
			}

			// Offline sessions skip the upload, but completed sessions are still cleaned.
			if (!activeSession.isOffline()){
				uploadStoredSessions(); // try to upload stored sessions
			}
			cleanCompletedSessions();
		}
	}

	/** Retrieves all stored sessions - offline, or unfinished and starts
        uploading them */
	public synchronized void uploadStoredSessions(){
		// Keys already in the list, so repeated calls add each stored session at most once. The
		// active session key is skipped because that session is already in the list.
		Map<String,Session> ss = new HashMap<String, Session>();
		for(Session s : this.sessions){
			ss.put(s.getSessionKey(), s);
		}

		// Schedule upload of current sessions
		String[] current = Storage.listCurrentSessions(this);
		for(String s : current){
			if (activeSession != null && s.equals(activeSession.getSessionKey()))
				continue;

			if (!ss.containsKey(s)){
				this.sessions.add(new Session(this, s));
				LibLog.d(TAG, "Starting upload of offline session " + s);
			}
		}
	}

	/** Retrieves crashed sessions and starts uploading them */
	private synchronized void uploadCrashedSessions(){
		Map<String,Session> ss = new HashMap<String, Session>();
		for(Session s : this.sessions){
			ss.put(s.getSessionKey(), s);
		}

		// Schedule upload of crashed sessions
		String[] current = Storage.listCrashedSessions(this);
		for(String s : current){
			if (activeSession != null && s.equals(activeSession.getSessionKey()))
				continue;

			if (!ss.containsKey(s)){
				Session ns = new Session(this, s);
				this.sessions.add(ns);
				LibLog.d(TAG, "Starting upload of crashed session " + s);
			}
		}
	}

	/**
	 * Finishes client work: ends the active session, unhooks conditions and drops all sessions.
	 */
	public synchronized void finish() {
		LibLog.v(TAG, "Finishing work for Garbero client");
		if (activeSession != null) activeSession.end();

		// Conditions are unhooked only when the active session has a configuration, which is the
		// same requirement finalizeLogin has for hooking them.
		if (activeSession != null && activeSession.getConfiguration() != null){
			if (conditionWatcher != null) conditionWatcher.unhookAll();
		}

		this.sessions.remove(this.activeSession);
		this.activeSession = null;
		this.sessions.clear();
		LibLog.d(TAG, "Finished work for Garbero client");
	}

	/** Attempts to clean completed sessions. */
	void cleanCompletedSessions(){
		// The active session is never cleaned, even if storage lists it as completed.
		String[] completed = Storage.listCompletedSessions(this);
		for(String s : completed){
			if (activeSession != null && s.equals(activeSession.getSessionKey()))
				continue;

			sessionCleaner.clean(s);
		}
	}


    /**********************************************************************************
     * Condition change dispatcher
     **********************************************************************************/

    /**
     * Used in condition hooks to notify client about changed state.
     *
     * If filter is null, message is sent regardless configuration. Otherwise filters
     * are validated before sending.
     */
    public void reportConditionChange(Tree data, ConditionFilters.Filter filter) {
        if (activeSession != null){
            if (activeSession.isInitialized()){
                // We have properly loaded definition containing set of conditions
                // to be logged. Filter one that is not present there.
                if (filter != null && !activeSession.getConfiguration().getConditionFilter().contains(filter)){
                    return;
                }

                double ts = Common.getCurrentTimestamp();
                putCondition(ts, data);
            }
        }
    }

    /**
     * Called when the client detects that it regains
     * connection with the network. Switches the active session
     * to online mode and uploads stored sessions.
     */
    public void onNetworkConnection() {
        LibLog.i(TAG, "garbero detected network connection.");

        if (activeSession != null){
            // Only an initialized offline session switches mode. Stored sessions are uploaded even
            // when there is no active session.
            if (activeSession.isInitialized() && activeSession.isOffline()) {
                LibLog.d(TAG, "Active session switching to online mode");
                activeSession.switchToOnlineMode(); // session switch to online (with upload)
                if (!activeSession.canLog()){
                    LibLog.v(TAG, "Active session found out to be unable to log");
                }
            }
        }

        uploadStoredSessions(); // upload previously saved sessions
    }

    /**********************************************************************************
     * Error reporting
     *********************************************************************************/
    public void reportCrash(Throwable ex, String message) {
        if (ex == null) {
            throw new IllegalArgumentException("Exception object must not be null");
        }

        if (this.activeSession != null){
            // Crash before session has been initialized. Schedule session end.
            if (!this.activeSession.isInitialized()){
                // Before initialization the crash cannot be stored as an issue, so only the end is
                // scheduled. An online session is also ended immediately.
                activeSession.scheduleEnd(); // cannot put issue message yet
                if (!activeSession.isOffline()){
                    activeSession.end();
                }
                return;
            }

            Log.i(TAG, "Reporting crash to Garbero.");

            // AssertionError is reported as "ASSERT"; every other Throwable is reported as
            // "CRASH".
            boolean isAssert = ex instanceof AssertionError;
            final String s = isAssert ? "ASSERT" : "CRASH";

            // Report exception to server if activeSession.
            IssueMessage crash = new IssueMessage(s);
            crash.setMessage(message);
            crash.setDebugInfo(DebugInfo.fromThrowable(ex));

            this.activeSession.getStorage().setCrashFlag(true);
            this.activeSession.putMessage(crash);

            this.activeSession.scheduleEnd();
            // An offline session is left with its end scheduled; only an online session is ended
            // here.
            if (this.activeSession.isOffline()){
                return;
            }
            this.activeSession.end();
        }
    }

    public void putIssue(double ts, String type, String message, DebugInfo dbgInfo){
        if (this.activeSession == null) {
            throw new IllegalStateException("No active session.");
        }

        final IssueMessage iss = new IssueMessage(type);
        iss.setTimestamp(ts);
        iss.setMessage(message);
        iss.setDebugInfo(dbgInfo);

        this.activeSession.putMessage(iss);
        // Only a "CRASH" issue schedules the session end; "ASSERT" and other types do not. type
        // must not be null, since equals is called on it.
        if (type.equals("CRASH")){
            this.activeSession.scheduleEnd();
        }
    }

    public void putLog(double ts, String type, String level, String message, String tag, DebugInfo dbgInfo){
        if (this.activeSession == null) {
            throw new IllegalStateException("No active session.");
        }

        final LogMessage lm = new LogMessage(type);
        lm.setTimestamp(ts);
        lm.setLevel(level);
        lm.setMessage(message);
        lm.setTag(tag);
        // A null dbgInfo leaves the log message without debug info.
        if (dbgInfo != null){
            DebugInfo dbi = dbgInfo;
            // below warning level only file, line and function are kept
            if (!ConditionFilters.isLevelAtLeast(level, "WARNING")){
                dbi = new DebugInfo(dbgInfo.getFile(), dbgInfo.getLine(), dbgInfo.getFunction());
            }
            lm.setDebugInfo(dbi);
        }
        this.activeSession.putMessage(lm);
    }

    public void putCondition(double ts, Tree data){
        if (this.activeSession == null) {
            throw new IllegalStateException("No active session.");
        }
        if (data == null){
            throw new IllegalArgumentException("Condition data cannot be null.");
        }

        final ConditionMessage condition = new ConditionMessage(data);
        condition.setTimestamp(ts);
        this.activeSession.putMessage(condition);
    }


    /**********************************************************************************
     * Cache support
     *********************************************************************************/

    /** forcefully caches value in garbero cache file
     * @param key key to the value
     * @param val value to be stored
     */
	public void cacheValue(String key, String val) {
		// All cache methods share the private "garbero" preferences file. commit() writes
		// synchronously, so the value is persisted when cacheValue returns.
		SharedPreferences sp = context.getSharedPreferences(
				"garbero", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(key, val);
		spe.commit();
	}

    /**
     * extract value from garbero cache file
     * @param key key to retrieve the value
     * @param defVal default value to return in case key is unknown
     * @return value in string form for given key, if valid one was stored,
     * otherwise defVal
     */
    public String uncacheValue(String key, String defVal) {
        SharedPreferences sp = context.getSharedPreferences(
                "garbero", Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    /**
     * deletes cached value under given key
     * @param key key to be deleted
     */
    public void deleteCachedValue(String key) {
        SharedPreferences sp = context.getSharedPreferences(
                "garbero", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.remove(key);
        spe.commit();
    }

	/**
	 * Retrieves the version of the client build.
	 */
	public Version getClientVersion(){
		// Numeric and display versions are fixed values, and a new Version is built on each call.
		int numericalVersion = 1000;
		String dispString = "IBM MQA 1.0";
		return new Version(numericalVersion, dispString);
	}

	/**
	 * Sets the description of the user.
	 */
	public void setDescription(String description){
		this.description = description;
	}

	public String getDescription(){
		return description;
	}


	public boolean sendFeedback(final String message) {
		// The accepted length is 2 to 1000 characters inclusive: "ok" passes, while a single
		// character or 1001 characters shows a Toast and returns false. Call this from a thread
		// with a Looper, since the rejection path shows a Toast.
		if(message == null || message.length() < 2)
		{
			Toast.makeText(this.context, "your feedback is too short.", Toast.LENGTH_LONG).show();
			return false;
		}
		else if(message.length() > 1000)
		{
			Toast.makeText(this.context, "your feedback is too long.", Toast.LENGTH_LONG).show();
			return false;
		}

		if (activeSession != null && activeSession.isInitialized()) {
			final Session session = activeSession;
			// Queueing and upload run on a new thread so the caller is not blocked by upload.
			// Synchronizing on the active session serializes this work with other code that locks
			// the same session.
			new Thread(){
				public void run(){
					synchronized (session) {
						Log.i(TAG, "Reporting feedback to Garbero.");

						final IssueMessage msg = new IssueMessage("PROBLEM");
						msg.setMessage(message);

						session.putMessage(msg);
						try {
							session.upload();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				};
			}.start();
			// true means the upload thread was started, not that the upload succeeded.
			return true;
		} else {
			return false;
		}

	}
}
