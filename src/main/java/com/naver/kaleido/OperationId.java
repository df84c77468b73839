package com.naver.kaleido;

/**
 * Identifies an operation: the client's number, its seq among the client's operations, a Lamport
 * clock and the epoch.
 */
class OperationId {
	private int clientNum = Integer.MIN_VALUE;
	private int seq = 0;
	private long lamport = 0;
	private short epoch = Short.MIN_VALUE;

	OperationId() {
	}

	OperationId(int clientNum, int seq, long lamport, short epoch) {
		this.clientNum = clientNum;
		this.seq = seq;
		this.lamport = lamport;
		this.epoch = epoch;
	}

	int getClientNum() { return clientNum; }
	void setClientNum(int clientNum) { this.clientNum = clientNum; }
	int getSeq() { return seq; }
	void setSeq(int seq) { this.seq = seq; }
	long getLamport() { return lamport; }
	void setLamport(long lamport) { this.lamport = lamport; }
	short getEpoch() { return epoch; }
	void setEpoch(short epoch) { this.epoch = epoch; }

	// a received clock: the next tick after both
	void syncLamport(long other) {
		lamport = Math.max(lamport, other) + 1;
	}

	OperationId next() {
		seq++;
		lamport++;
		return copy();
	}

	OperationId rollback() {
		seq--;
		lamport--;
		return copy();
	}

	OperationId copy() {
		return new OperationId(clientNum, seq, lamport, epoch);
	}

	@Override
	public String toString() {
		return "(" + clientNum + ":" + seq + ":" + lamport + ":" + (epoch - Short.MIN_VALUE) + ")";
	}
}
