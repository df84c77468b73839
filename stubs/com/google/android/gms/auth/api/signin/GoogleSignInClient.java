// Stand-in for Google sign-in's client: silent sign-in succeeds only with a signed-in account;
// the sign-in screen is an Intent whose answer GoogleSignInApi reads.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.lastSignedInAccount;
		if (account == null)
			return new Task<>(null, new Exception("Sign in required"));
		return new Task<>(account, null);
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
	}
}
