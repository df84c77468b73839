// Stand-in for Firebase Auth: no network; a credential carrying a server auth code signs in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
	private static FirebaseAuth instance;
	private FirebaseUser currentUser;

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null)
			instance = new FirebaseAuth();
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		if (credential.serverAuthCode == null || credential.serverAuthCode.isEmpty())
			return new Task<>(null, new IllegalArgumentException("no server auth code"));
		currentUser = new FirebaseUser();
		return new Task<>(new AuthResult(), null);
	}
}
