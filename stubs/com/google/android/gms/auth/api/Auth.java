// Stand-in for Google sign-in's Auth entry point.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
