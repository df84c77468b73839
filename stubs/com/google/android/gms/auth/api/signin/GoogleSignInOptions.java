// Stand-in for Google sign-in's options.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
	String serverClientId;

	public static class Builder {
		private final GoogleSignInOptions options = new GoogleSignInOptions();

		public Builder(GoogleSignInOptions base) {
			options.serverClientId = base.serverClientId;
		}

		/**
		 * Unchecked here; Play services rejects an empty or conflicting id.
		 */
		public Builder requestServerAuthCode(String serverClientId) {
			options.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return options;
		}
	}
}
