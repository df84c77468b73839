package com.naver.kaleido;

/**
 * Who the library's caller is: a user id signs in as that user, null stays anonymous.
 */
public class Authentication {
	private final String userId;

	public Authentication(String userId) {
		this.userId = userId;
	}

	String getUserId() {
		return userId;
	}

	UserType getOwnerType() {
		return userId == null ? UserType.ANONYMOUS : UserType.LOGIN;
	}
}
