// Stand-in for a Firebase Auth user.
package com.google.firebase.auth;

public class FirebaseUser {
	private final String uid;

	FirebaseUser(String uid) {
		this.uid = uid;
	}
}
