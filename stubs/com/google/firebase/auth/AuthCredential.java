// Stand-in for Firebase Auth's credential.
package com.google.firebase.auth;

public class AuthCredential {
	final String provider;
	final String serverAuthCode;

	AuthCredential(String provider, String serverAuthCode) {
		this.provider = provider;
		this.serverAuthCode = serverAuthCode;
	}
}
