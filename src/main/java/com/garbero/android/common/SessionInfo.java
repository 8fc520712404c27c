/*
 * Holds the data of one session: timestamp, credentials, app key and version, initial condition,
 * session key, bootstrap and test cycle. Values come in through one of the constructors; afterward
 * only timestamp, session key and test cycle can change, through their setters. The constructor
 * taking a Tree stores its minified JSON as the initial-condition string, so both full
 * constructors fill the same field.
 */
package com.garbero.android.common;

import com.garbero.android.session.TestCycle;
import com.garbero.android.variant.Version;

/**
 * Bean-like class to store the session information.
 */
public final class SessionInfo {

	private static final String TAG = SessionInfo.class.getSimpleName();

	/**
	 * Stays NaN when the no-argument constructor is used and setTimestamp is never called; test it
	 * with Double.isNaN, since NaN never equals itself.
	 */
	private double timestamp 	= Double.NaN;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	private TestCycle testCycle;
	private String initialCondition;
	/**
	 * Null until a constructor or setSessionKey gives it a value; the setter refuses null, so once
	 * set it cannot be cleared through it.
	 */
	private String sessionKey 	= null;
	private Bootstrap bootstrap;


	public SessionInfo () { }

	/**
	 * Constructor for the class.
	 *
	 * @param condition Initial condition
	 */
	public SessionInfo (double timestamp,
						String email,
						String password,
						String apikey,
						Version appVersion,
						String condition,
						String sessionKey,
						Bootstrap bootstrap,
						TestCycle testCycle) {
		this.timestamp 	 = timestamp;
		this.email 		 = email;
		this.password 	 = password;
		this.appKey 	 = apikey;
		this.appVersion  = appVersion;
		this.initialCondition 		 = condition;
		this.sessionKey  = sessionKey;
		this.bootstrap 	 = bootstrap;
		this.testCycle 	 = testCycle;
	}

	public double getTimestamp () { return this.timestamp; }

	public void setTimestamp (double timestamp) { this.timestamp = timestamp; }

	public String getEmail () { return this.email; }

	public String getPassword () { return this.password; }

	public String getAppKey () { return this.appKey; }

	public Version getAppVersion () { return this.appVersion; }

	public String getInitialCondition () { return this.initialCondition; }

	public String getSessionKey () { return this.sessionKey; }

	public void setSessionKey (String sessionKey) {
		if (sessionKey == null) throw new IllegalArgumentException("New session key cannot be null");
		this.sessionKey = sessionKey;
	}

	public Bootstrap getBootstrap () { return this.bootstrap; }

	public SessionInfo (double timestamp,
						String email,
						String password,
						String appkey,
						Version appVersion,
						Tree tree,
						String sessionKey,
						Bootstrap bootstrap,
						TestCycle testCycle) {
		// The tree must not be null, or calling toMinifiedJSON throws a NullPointerException
		// before delegation.
		this(timestamp, email, password, appkey, appVersion,
			 tree.toMinifiedJSON(), sessionKey, bootstrap, testCycle);
	}


	public TestCycle getTestCycle () {
		return testCycle;
	}

	public void setTestCycle (TestCycle testCycle) {
		this.testCycle = testCycle;
	}

}
