package com.naver.kaleido;

class PrivKaleidoAce {
	/**
	 * An access control entry: a permission's code (public or full) and when it was set.
	 */
	static class Ace {
		private final byte code;
		private final PrivTimestamp.Timestamp timestamp;

		Ace(PrivPermission.FullPermission permission) {
			this(permission.code, PrivTimestamp.Timestamp.oldest);
		}

		Ace(PublicPermission permission) {
			this(permission.code, PrivTimestamp.Timestamp.oldest);
		}

		Ace(PublicPermission permission, PrivTimestamp.Timestamp timestamp) {
			this(permission.code, timestamp);
		}

		private Ace(byte code, PrivTimestamp.Timestamp timestamp) {
			this.code = code;
			this.timestamp = timestamp;
		}

		byte getCode() {
			return code;
		}

		@Override
		public String toString() {
			return code + "@" + timestamp;
		}
	}
}
