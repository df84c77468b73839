/*
 * Hands out OkHttp clients with per-call timeouts over one shared connection pool.
 */
package com.naver.kaleido;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client (and its connection pool) for all requests.
 */
class OkHttpWrapper {
	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * newBuilder shares the base client's pool, so derived clients differ only in their timeouts.
	 */
	static OkHttpClient getClient(int timeout) {
		return client.newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.build();
	}

	static void closeConnections() {
		client.connectionPool().evictAll();
	}
}
