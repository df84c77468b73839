/*
 * Declares the storage a client's data types need. Each data type's stored state is reached by
 * client and int row key, or by data type key. The operations logged for each row can be read back
 * from a local Lamport time or from a sequence number, and written one at a time or as a pack with
 * a checkpoint.
 */
package com.naver.kaleido;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A client's stored data types and their operations; an int key names a data type's row.
 */
interface Storage4DataType {
	int insertDatatype(ClientId cid, PrivKaleidoData.KaleidoDataTypeImpl impl);

	void updateDatatype(int key, PrivKaleidoData.KaleidoDataTypeImpl impl);

	void updateDatatypeOwner(ClientId cid, int key);

	void deleteDatatype(ClientId cid, int key, String datatypeKey);

	RecordKaleidoData getRawDataType(ClientId cid, int key);

	Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid);

	PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int key);

	int getMaxSeq(ClientId cid, int key);

	/**
	 * Pairs the row key with the stored record, so a caller that knows only the data type key gets
	 * the int key that the other methods take.
	 */
	Map.Entry<Integer, RecordKaleidoData> loadDatatype(ClientId cid, String datatypeKey);

	PrivOpQueue.OpQueue getOperationsFromLocalLamport(ClientId cid, int key, long localLamport);

	Iterable<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int key, long localLamport);

	LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(ClientId cid, int key, int seq);

	void insertOpQueuePack(ClientId cid, int key, PrivCheckPoint.CheckPoint cp, List<PrivOperations.Operation> ops, boolean resetHistory);

	void deleteOpQueuePackOperations(ClientId cid, int key);

	void insertLocalOperation(ClientId cid, int key, PrivOperations.Operation op);

	void deleteNoOperation(ClientId cid, int key, PrivOperations.Operation op);

	void resetToSnapshot(ClientId cid, int key, PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueue.OpQueue validOps);
}
