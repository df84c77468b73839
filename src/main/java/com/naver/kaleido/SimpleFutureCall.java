package com.naver.kaleido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A result known at once: a completed future, and the handler called with it.
 */
class SimpleFutureCall<T> {
	private final T result;

	SimpleFutureCall(T result) {
		this.result = result;
	}

	Future<T> getFuture(BasicHandler<T> handler) {
		doHandler(handler, result);
		return CompletableFuture.completedFuture(result);
	}

	static <T> void doHandler(final BasicHandler<T> handler, final T result) {
		if (handler == null)
			return;
		FixedExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				handler.handle(result);
			}
		});
	}
}
