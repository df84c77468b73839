/*
 * The argument type of DataHandler.onStateChanged: a data type, a state code and an optional
 * message. OK_ codes report a finished load, attach, detach or delete; ERR_ codes report a
 * failure.
 */
package com.naver.kaleido;

public class OnState<T extends KaleidoDataType> {
	public enum Code {
		OK_LOAD, OK_ATTACH, OK_DETACH, OK_DELETE,
		ERR_CREATE_KEY_CONFLICT, ERR_ATTACH_FAIL, ERR_DELETED_UNTRACEABLY, ERR_AUTHORITY_CHANGED,
		ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION, ERR_CAPACITY_OVERFLOW, ERR_DISK_FULL
	}

	private final T data;
	private final Code code;
	private final String message;

	private OnState(T data, Code code, String message) {
		this.data = data;
		this.code = code;
		this.message = message;
	}

	static <T extends KaleidoDataType> OnState<T> create(T data, Code code, Class<?> cls) {
		// Leaves the message null, so toString prints just the code.
		return new OnState<T>(data, code, null);
	}

	static <T extends KaleidoDataType> OnState<T> create(T data, Code code, String message, Class<?> cls) {
		return new OnState<T>(data, code, message);
	}

	// the number is the limit the code tells of, e.g. the capacity
	static <T extends KaleidoDataType> OnState<T> create(T data, Code code, int limit, Class<?> cls) {
		// For example, ERR_CAPACITY_OVERFLOW with limit 1048576 gets the message "1048576" and
		// prints as "ERR_CAPACITY_OVERFLOW: 1048576".
		return new OnState<T>(data, code, String.valueOf(limit));
	}

	public T getData() {
		return data;
	}

	public Code getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + (message != null ? ": " + message : "");
	}
}
