package com.naver.kaleido;

/**
 * The remote operations a data type replayed, handed to its data handler in an OnRemote.
 */
public interface Replayer<T extends KaleidoDataType> {
}
