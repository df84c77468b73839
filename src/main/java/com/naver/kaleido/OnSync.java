/*
 * The outcome of a sync, each with a readable message; only OK counts as success.
 */
package com.naver.kaleido;

public enum OnSync {
	OK("ok"),
	ERR_NETWORK_FAIL("network failure"),
	ERR_TIMEOUT("timeout"),
	ERR_CLIENT_CORRUPTED("client corrupted"),
	ERR_AUTHENTICATION("authentication failure");

	private final String message;

	OnSync(String message) {
		this.message = message;
	}

	public boolean isOk() {
		return this == OK;
	}

	public String getMessage() {
		return message;
	}
}
