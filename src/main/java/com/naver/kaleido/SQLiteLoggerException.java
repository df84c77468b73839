/*
 * Unchecked storage-layer failure carrying only a message.
 */
package com.naver.kaleido;

class SQLiteLoggerException extends RuntimeException {
	SQLiteLoggerException(String message) {
		super(message);
	}
}
