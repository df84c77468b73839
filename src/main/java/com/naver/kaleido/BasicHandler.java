/*
 * A callback that is handed one result of type T.
 */
package com.naver.kaleido;

public interface BasicHandler<T> {
	void handle(T result);
}
