/*
 * An unchecked exception the library throws, built from a message or wrapping a cause.
 */
package com.naver.kaleido;

public class KaleidoRuntimeException extends RuntimeException {
	public KaleidoRuntimeException(String message) {
		super(message);
	}

	public KaleidoRuntimeException(Throwable cause) {
		super(cause);
	}
}
