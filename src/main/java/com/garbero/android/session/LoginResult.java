package com.garbero.android.session;

import com.garbero.android.util.Protocol;

/**
 * The outcome of a login. Only a refusal by the server is a failure; a session that cannot reach
 * the server stays offline.
 */
public enum LoginResult {
	OK(false), CANT_RUN(false), OFFLINE(false), WRONG_CREDENTIALS(true), REFUSED(true);

	private final boolean failure;

	LoginResult(boolean failure) {
		this.failure = failure;
	}

	public boolean isFailure() {
		return failure;
	}

	static LoginResult fromStatus(String status) {
		if (Protocol.SC.OK.equals(status)) return OK;
		if (Protocol.SC.BAD_CREDENTIALS.equals(status)) return WRONG_CREDENTIALS;
		return Protocol.SC.INTERNAL_ERROR.equals(status) ? OFFLINE : REFUSED;
	}
}
