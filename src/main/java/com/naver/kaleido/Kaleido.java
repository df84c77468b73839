package com.naver.kaleido;

/**
 * Where a caller starts: a client over its own SQLite store.
 */
public final class Kaleido {
	/**
	 * Opens (or creates) the client named name, its store "name.db" in the working directory
	 * (or in memory, see Config), encrypted with password unless it is null.
	 */
	public static KaleidoClient createClient(String name, String password, String workspaceKey, Authentication authentication) {
		Storage storage = new Storage(new SQLiteLoggerWrapper(new SQLiteLoggerJavaCouchbase(name, password)));
		KaleidoClientImpl client = new KaleidoClientImpl(storage.loadClient(name, authentication == null ? null : authentication.getOwnerType()),
				new PrivAuthentication(authentication), workspaceKey, storage);
		try {
			client.setAuthentication(authentication);
		} catch (KaleidoRuntimeException e) {
			storage.close();
			throw e;
		}
		client.init();
		return client;
	}
}
