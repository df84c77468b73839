/*
 * Declares what a data type needs from the client holding it. That covers storing, rolling back
 * and delivering its operations, and syncing it. It can also read or reset its operation queue,
 * get a Replayer over a list of operations, and learn the owner, the client id and whether sync is
 * possible.
 */
package com.naver.kaleido;

import java.util.List;

/**
 * What a data type asks of its client: storage, sync and the client's identity.
 */
interface DataBroker {
	void storeOpQueuePack(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueuePack.OpQueuePack opQueuePack, boolean needToApply);

	void rollBack(PrivKaleidoData.KaleidoDataTypeImpl impl);

	void deleteNoOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op);

	void insertLocalOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op);

	void deliverOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op);

	void sync(PrivKaleidoData.KaleidoDataTypeImpl impl);

	<T extends KaleidoDataType> Replayer<T> getReplayer(PrivKaleidoData.KaleidoDataTypeImpl impl, List<PrivOperations.Operation> opList);

	PrivOpQueue.OpQueue getOpQueueFromSeq(PrivKaleidoData.KaleidoDataTypeImpl impl, int fromSeq);

	void resetToSnapshot(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueue.OpQueue opQueue);

	PrivUid.Dtuid getOwner();

	ClientId getClientId();

	void unload(PrivKaleidoData.KaleidoDataTypeImpl impl);

	void updateState(PrivKaleidoData.KaleidoDataTypeImpl impl);

	/**
	 * Takes keys, not a data type, and reports success as a boolean.
	 */
	boolean changeDataKey(String oldKey, String newKey);

	boolean syncable();
}
