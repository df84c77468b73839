/*
 * A client's connection state, each with its integer code.
 */
package com.naver.kaleido;

enum ClientState {
	OFFLINE(0), ONLINE(1);

	private final int code;

	ClientState(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
