/*
 * Holds a data type's replayed operations. When no list is given, the storage, client and storage
 * key let toString read the data type's stored operations instead.
 */
package com.naver.kaleido;

import java.util.List;

/**
 * The replayed operations of a data type: those given, or else all it has stored.
 */
class ReplayerImpl<T extends KaleidoDataType> implements Replayer<T> {
	private final Storage4DataType storage;
	private final ClientId cid;
	private final int storageKey;
	private final List<PrivOperations.Operation> ops;

	ReplayerImpl(Storage4DataType storage, ClientId cid, int storageKey) {
		this(storage, cid, storageKey, null);
	}

	ReplayerImpl(Storage4DataType storage, ClientId cid, int storageKey, List<PrivOperations.Operation> ops) {
		this.storage = storage;
		this.cid = cid;
		this.storageKey = storageKey;
		this.ops = ops;
	}

	@Override
	public String toString() {
		// A lower bound of 0 reads every operation with a positive local lamport, in local order.
		return String.valueOf(ops != null ? ops : storage.getOperationsFromLocalLamport(cid, storageKey, 0));
	}
}
