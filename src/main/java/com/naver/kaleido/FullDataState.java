/*
 * Internal states of a data type, each mapped to the coarser public DataTypeState. For example,
 * DETACHING and DELETING both show as ATTACHED, and UNLOADED shows as MEMORY_ONLY.
 */
package com.naver.kaleido;

enum FullDataState {
	LOCALLY_STORED(DataTypeState.LOCALLY_STORED),
	ATTACHING(DataTypeState.ATTACHING),
	ATTACHING_OR_CREATING(DataTypeState.ATTACHING),
	ATTACHED(DataTypeState.ATTACHED),
	DETACHING(DataTypeState.ATTACHED),
	LOCAL_DELETING(DataTypeState.LOCALLY_STORED),
	DELETING(DataTypeState.ATTACHED),
	MEMORY_ONLY(DataTypeState.MEMORY_ONLY),
	UNLOADED(DataTypeState.MEMORY_ONLY);

	private final DataTypeState dataState;

	FullDataState(DataTypeState dataState) {
		this.dataState = dataState;
	}

	DataTypeState getDataState() {
		return dataState;
	}
}
