package com.naver.kaleido;

class PrivTimestamp {
	/**
	 * When a property entry was set: the Lamport clock and client number of the operation.
	 */
	static class Timestamp {
		static final Timestamp oldest = new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE);

		final long lamport;
		final int clientNum;

		Timestamp(OperationId opId) {
			this(opId.getLamport(), opId.getClientNum());
		}

		private Timestamp(long lamport, int clientNum) {
			this.lamport = lamport;
			this.clientNum = clientNum;
		}

		@Override
		public String toString() {
			return lamport + ":" + clientNum;
		}
	}
}
