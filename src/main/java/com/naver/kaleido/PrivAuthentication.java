/*
 * Holds the current Authentication, which can be replaced, and a reference to the client that
 * setClient fills in.
 */
package com.naver.kaleido;

/**
 * The caller's authentication together with the client it signs in.
 */
class PrivAuthentication {
	private Authentication authentication;
	private KaleidoClientImpl client;

	PrivAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	void setClient(KaleidoClientImpl client) {
		this.client = client;
	}

	Authentication getAuthentication() {
		return authentication;
	}

	void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * setClient must have run first, since the key is read from the client.
	 */
	String getWorkspaceKey() {
		return client.getWorkspaceKey();
	}
}
