/*
 * Wraps another SQLiteLogger so that, while one thread holds a transaction, calls from other
 * threads block until that transaction ends. Every operation except init and close runs inside
 * waitUntilDatabaseAvailable under tranLock, so wrapped calls are also serialized with each other.
 * beginTransaction remembers the owning thread by id, and endTransaction releases it.
 */
package com.naver.kaleido;

import java.util.Arrays;

import javax.annotation.Nonnull;

class SQLiteLoggerWrapper extends SQLiteLogger {
	private boolean transaction = false;
	/**
	 * Id of the thread that began the current transaction; it is compared only while transaction
	 * is true.
	 */
	private long thread;
	private final Object tranLock = new Object();

	private SQLiteLogger logger = null;

	SQLiteLoggerWrapper(@Nonnull SQLiteLogger logger) {
		this.logger = logger;
	}

	public SQLiteLogger getLogger() {
		return logger;
	}

	@Override
	public void init() {
		logger.init();
	}

	@Override
	public void execute(String sql) {
		execute(sql, (Object[])null);
	}

	@Override
	public long insert(final String sql, final Object... args) {
		// The one-element array lets the anonymous executor hand the row id back out.
		final long[] ret = new long[1];
		waitUntilDatabaseAvailable(new CompletionExecutor() {
			@Override
			public Object execute() {
				ret[0] = logger.insert(sql, args);
				return null;
			}
		});
		return ret[0];
	}

	@Override
	public void execute(final String sql, final Object... args) {
		waitUntilDatabaseAvailable(new CompletionExecutor() {
			@Override
			public Object execute() {
				try {
					logger.execute(sql, args);
					return null;
				}
				catch (Exception e) {
					log.error("fail to execute \"{}\" with {}:{}", sql, Arrays.toString(args), e);
					throw e;
				}
			}
		});
	}

	@Override
	public void query(final QueryTask task, final String sql, final Object... args) {
		waitUntilDatabaseAvailable(new CompletionExecutor() {
			@Override
			public Object execute() {
				logger.query(task, sql, args);
				return true;
			}
		});
	}

	@Override
	public void beginTransaction() {
		waitUntilDatabaseAvailable(new CompletionExecutor() {
			@Override
			public Object execute() {
				transaction = true;
				thread = Thread.currentThread().getId();
				logger.beginTransaction();
				return null;
			}
		});

	}

	@Override
	public void endTransaction(final boolean commit) {
		// With no open transaction, this call does nothing.
		if (!transaction)
			return;
		waitUntilDatabaseAvailable(new CompletionExecutor() {
			@Override
			public Object execute() {
				// Waiters wake only after this block leaves tranLock, and by then transaction is
				// false.
				tranLock.notifyAll();
				transaction = false;
				logger.endTransaction(commit);
				return null;
			}
		});
	}

	@Override
	public boolean inTransaction() {
		return transaction;
	}

	@Override
	public void close() {
		logger.close();
	}

	private Object waitUntilDatabaseAvailable(CompletionExecutor task) {
		synchronized (tranLock) {
			// An InterruptedException is swallowed and the loop waits again, so an interrupt does
			// not let a thread past an active transaction.
			while (transaction && (thread != Thread.currentThread().getId())) {
				// if operation occurs out of the transaction
				// (database operation is not allowed during
				// transaction except transaction related
				// operation)
				try {
					tranLock.wait();
				}
				catch (InterruptedException e) {
					// ignore..
				}
			}
			return task.execute();
		}
	}

	interface CompletionExecutor {
		Object execute();
	}
}
