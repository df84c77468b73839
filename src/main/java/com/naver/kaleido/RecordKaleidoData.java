package com.naver.kaleido;

/**
 * A data type's row as stored.
 */
class RecordKaleidoData {
	FullDataState state;
	byte[] snapshot;
	OperationId opId;
	PrivCheckPoint.CheckPoint cp;
	byte[] property;
}
