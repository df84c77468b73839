package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared pool for syncs and handlers; its daemon threads do not hold the JVM.
 */
class FixedExecutorService {
	private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "kaleido");
			thread.setDaemon(true);
			return thread;
		}
	});

	static <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	static void execute(Runnable task) {
		executor.execute(task);
	}
}
