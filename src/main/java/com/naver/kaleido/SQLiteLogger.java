/*
 * Abstract database access that Storage drives: init before use, statements and queries with bound
 * arguments, and transactions. query hands the cursor to a QueryTask.
 */
package com.naver.kaleido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SQLite database: statements take their values as ? arguments.
 */
abstract class SQLiteLogger {
	static final Logger log = LoggerFactory.getLogger(SQLiteLogger.class);

	interface QueryTask {
		void handle(SQLiteCursorCouchbase cursor);
	}

	abstract void init();

	abstract void execute(String sql);

	abstract void execute(String sql, Object... args);

	/**
	 * Returns the new row's id, which Storage keeps as a key.
	 */
	abstract long insert(String sql, Object... args);

	abstract void query(QueryTask task, String sql, Object... args);

	abstract void beginTransaction();

	abstract void endTransaction(boolean success);

	abstract boolean inTransaction();

	abstract void close();
}
