/*
 * The four states a data type shows to its callers.
 */
package com.naver.kaleido;

public enum DataTypeState {
	LOCALLY_STORED, ATTACHING, ATTACHED, MEMORY_ONLY
}
