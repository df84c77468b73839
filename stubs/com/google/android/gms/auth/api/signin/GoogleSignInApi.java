// Stand-in for Google sign-in's result reader. The sign-in screen's answer is an Intent carrying
// the account's id (EXTRA_ID) and server auth code (EXTRA_AUTH_CODE); one without an id is a
// cancelled sign-in (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public static final String EXTRA_ID = "googleSignInAccount.id";
	public static final String EXTRA_AUTH_CODE = "googleSignInAccount.serverAuthCode";

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_ID) == null)
			return new GoogleSignInResult(null, new Status(12501, null));
		GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
				data.getStringExtra(EXTRA_AUTH_CODE));
		GoogleSignIn.lastSignedInAccount = account;
		return new GoogleSignInResult(account, new Status(0, null));
	}
}
