package com.naver.kaleido;

class PrivCheckPoint {
	/**
	 * How far a data type is synced: lamport counts the operations the server holds for it, seq is
	 * the last of this client's own operations the server has received.
	 */
	static class CheckPoint {
		long lamport;
		int seq;

		CheckPoint() {
			this(0, 0);
		}

		CheckPoint(long lamport, int seq) {
			this.lamport = lamport;
			this.seq = seq;
		}

		long getLamport() { return lamport; }
		void setLamport(long lamport) { this.lamport = lamport; }
		int getSeq() { return seq; }
		void setSeq(int seq) { this.seq = seq; }

		@Override
		public CheckPoint clone() {
			return new CheckPoint(lamport, seq);
		}

		@Override
		public String toString() {
			return "(" + lamport + "," + seq + ")";
		}
	}
}
