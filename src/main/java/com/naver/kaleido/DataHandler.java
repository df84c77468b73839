/*
 * Callbacks for a data type's state changes and for its remote operations.
 */
package com.naver.kaleido;

public interface DataHandler<T extends KaleidoDataType> {
	void onStateChanged(OnState<T> onState);

	void onRemoteOperations(OnRemote<T> onRemote);
}
