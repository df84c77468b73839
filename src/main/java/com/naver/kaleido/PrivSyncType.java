/*
 * Sync agent kinds and their one-byte wire code; PUSH is 2.
 */
package com.naver.kaleido;

class PrivSyncType {
	enum SyncType {
		PUSH(2);

		private final byte type;

		SyncType(int type) {
			this.type = (byte) type;
		}

		byte type() {
			return type;
		}
	}
}
