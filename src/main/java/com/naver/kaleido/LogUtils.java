package com.naver.kaleido;

class LogUtils {
	/**
	 * A log line's prefix: client name, client number and, for a data type, its dtuid.
	 */
	static class LogHeader {
		private final String text;

		LogHeader(ClientId cid) {
			this(cid, cid == null ? Integer.MIN_VALUE : cid.getNum(), null);
		}

		LogHeader(ClientId cid, int num) {
			this(cid, num, null);
		}

		LogHeader(ClientId cid, String dtuid) {
			this(cid, cid == null ? Integer.MIN_VALUE : cid.getNum(), dtuid);
		}

		LogHeader(ClientId cid, int num, String dtuid) {
			text = "[" + (cid == null ? "" : cid.getLocalKey() + ":") + (num == Integer.MIN_VALUE ? "-" : String.valueOf(num))
					+ (dtuid == null || dtuid.isEmpty() ? "" : ":" + dtuid) + "] ";
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
