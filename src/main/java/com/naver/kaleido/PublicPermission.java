/*
 * Public access levels, each with a one-byte code and whether anyone or any logged-in user may
 * write. fromCode maps a stored code back.
 */
package com.naver.kaleido;

/**
 * What anyone (ALL, anonymous included) and any logged-in user (LOGIN) may do.
 */
public enum PublicPermission {
	ALL_NONE_LOGIN_NONE(0, false, false),
	ALL_NONE_LOGIN_READ(1, false, false),
	ALL_NONE_LOGIN_WRITE(2, false, true),
	ALL_READ_LOGIN_READ(3, false, false),
	ALL_READ_LOGIN_WRITE(4, false, true),
	ALL_WRITE_LOGIN_WRITE(5, true, true);

	final byte code;
	final boolean allWrite;
	final boolean loginWrite;

	PublicPermission(int code, boolean allWrite, boolean loginWrite) {
		this.code = (byte) code;
		this.allWrite = allWrite;
		this.loginWrite = loginWrite;
	}

	/**
	 * Returns null, not a default, for a code no constant has.
	 */
	static PublicPermission fromCode(byte code) {
		for (PublicPermission p : values()) {
			if (p.code == code)
				return p;
		}
		return null;
	}
}
