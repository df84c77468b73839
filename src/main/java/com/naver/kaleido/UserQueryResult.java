package com.naver.kaleido;

/**
 * The server's answer to a user query: code 1 and the user when found (or made), else code 0
 * and no user.
 */
public class UserQueryResult {
	int code;
	KaleidoUser user;

	public KaleidoUser getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "UserQueryResult[" + code + " " + user + "]";
	}
}
