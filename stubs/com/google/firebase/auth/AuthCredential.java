// Stand-in for Firebase Auth's credential.
package com.google.firebase.auth;

public class AuthCredential {
	final String serverAuthCode;

	AuthCredential(String serverAuthCode) {
		this.serverAuthCode = serverAuthCode;
	}
}
