/*
 * The result of a connect or reconnect: the client, an outcome code and a message. Every code
 * other than OK counts as an error.
 */
package com.naver.kaleido;

public class OnConnect {
	public enum Code {
		OK, ERR_INTERNAL, ERR_AUTHENTICATION, ERR_INVALID_SYNCAGENT, ERR_INVALID_CUID,
		ERR_NOT_MATCHED_CUID, ERR_NOT_MATCHED_OWNER, ERR_NOT_MATCHED_AUTHENTICATION
	}

	private final KaleidoClient client;
	private final Code code;
	private final String message;

	OnConnect(KaleidoClient client, Code code, String message) {
		this.client = client;
		this.code = code;
		this.message = message;
	}

	public boolean isError() {
		return code != Code.OK;
	}

	public KaleidoClient getClient() {
		return client;
	}

	public Code getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// A null message prints as "null", e.g. "OK: null".
		return code + ": " + message;
	}
}
