/*
 * Maps a data type's permission to a one-byte code and back; NONE carries no Permission, READ and
 * READ_WRITE carry theirs.
 */
package com.naver.kaleido;

class PrivPermission {
	enum FullPermission {
		NONE(0, null), READ(1, Permission.READ), READ_WRITE(2, Permission.READ_WRITE);

		final byte code;
		private final Permission permission;

		FullPermission(int code, Permission permission) {
			this.code = (byte) code;
			this.permission = permission;
		}

		Permission getPermission() {
			return permission;
		}

		/**
		 * An unknown code falls back to NONE rather than null.
		 */
		static FullPermission fromCode(byte code) {
			for (FullPermission p : values()) {
				if (p.code == code)
					return p;
			}
			return NONE;
		}

		/**
		 * A null permission matches NONE, since its permission is null.
		 */
		static FullPermission fromPermission(Permission permission) {
			for (FullPermission p : values()) {
				if (p.permission == permission)
					return p;
			}
			return NONE;
		}
	}
}
