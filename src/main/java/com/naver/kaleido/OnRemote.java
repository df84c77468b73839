/*
 * The argument type of DataHandler.onRemoteOperations: a data type paired with a Replayer. The
 * constructor is private, so instances come only from create.
 */
package com.naver.kaleido;

public class OnRemote<T extends KaleidoDataType> {
	private final Replayer<? extends KaleidoDataType> replayer;
	private final T data;

	private OnRemote(Replayer<? extends KaleidoDataType> replayer, T data) {
		this.replayer = replayer;
		this.data = data;
	}

	/**
	 * T is inferred from data.
	 */
	static <T extends KaleidoDataType> OnRemote<T> create(Replayer<? extends KaleidoDataType> replayer, T data, Class<?> cls) {
		return new OnRemote<T>(replayer, data);
	}

	public T getData() {
		return data;
	}

	public Replayer<? extends KaleidoDataType> getReplayer() {
		return replayer;
	}
}
