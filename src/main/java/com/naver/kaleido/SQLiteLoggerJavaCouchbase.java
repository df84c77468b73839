/*
 * Stores log data in a SQLite database through the Couchbase Lite SQLite layer, either in memory
 * or in a file under the working directory. The constructor fixes the path and the pool size.
 * init() must run before any other call, because it prepares the native SQLCipher library on
 * Windows and opens the database. Every statement then goes through the one shared SQLiteDatabase,
 * and database failures are rethrown as SQLiteLoggerException carrying the original class name and
 * message. When a password is given, each connection reported to onOpen is keyed before use.
 */
package com.naver.kaleido;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.internal.database.DatabasePlatformSupport;
import com.couchbase.lite.internal.database.cursor.Cursor;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnection;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnectionListener;
import com.couchbase.lite.internal.database.sqlite.SQLiteDatabase;
import com.couchbase.lite.util.NativeLibraryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class SQLiteLoggerJavaCouchbase extends SQLiteLogger implements SQLiteConnectionListener {
	private SQLiteDatabase database = null;
	private String dbName = null;
	private char[] dbPassword = null;
	private static final int WAL_CONNECTION_POOL_SIZE = 4;
	/**
	 * Stays 0 for the in-memory database; a file database gets WAL_CONNECTION_POOL_SIZE, which
	 * init() passes to openDatabase.
	 */
	private int connectionPoolSize = 0;
	private static final int databaseOptions = SQLiteDatabase.CREATE_IF_NECESSARY;

	SQLiteLoggerJavaCouchbase(String name, String password) {
		if (Config.Kaleido.getInMemoryStorage())
			dbName = ":memory:";
		else {
			String workingDir = System.getProperty("user.dir");
			// For the name "log" run from /app, this gives /app/log.db.
			dbName = workingDir + "/" + name + ".db";
			connectionPoolSize = WAL_CONNECTION_POOL_SIZE;
		}
		dbPassword = password != null ? password.toCharArray() : null;
	}

	/**
	 * Copies the packaged native library into the temp directory once and returns its path. A file
	 * already there under the same mapped name is reused without checking its content, and a
	 * missing resource returns null.
	 */
	private static String extractLibraryPath(String filename) throws IOException {
		String fullFileName = libraryResourcePathForWindows();
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		String workingDir = tmpDir.getAbsolutePath();
		File native_lib = new File(workingDir, System.mapLibraryName(filename));
		if (native_lib.exists())
			return native_lib.getPath();

		InputStream is = NativeLibraryUtils.class.getResourceAsStream(fullFileName);
		if (null == is) {
			log.error("{} is not found in {}", filename, fullFileName);
			return null;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(native_lib);
			int n;
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks until read() returns -1 at the end of the stream.
			while (-1 != (n = is.read(buf)))
				out.write(buf, 0, n);
		}
		finally {
			if (out != null)
				out.close();
			is.close();
		}
		return native_lib.getPath();
	}

	private static String libraryResourcePathForWindows() {
		// Non-word characters of os.arch are dropped, so "amd64" gives native/windows/amd64
		// followed by the mapped library file name.
		String subDir = "native/windows/" + System.getProperty("os.arch").replaceAll("\\W", "").replace("-", "_");
		subDir = subDir + "/" + System.mapLibraryName("cbljavasqlcipher");
		return "/" + subDir;
	}

	@Override
	public void init() {
		try {
			setupNativeResource();

			SQLiteDatabase.setDatabasePlatformSupport(new DatabasePlatformSupport() {
				@Override
				public boolean isMainThread() {
					return false;
				}
			});
			// Passing this as the connection listener lets onOpen apply the key to each
			// connection.
			database = SQLiteDatabase.openDatabase(dbName, null, databaseOptions, connectionPoolSize, null, this);
			// Write-ahead logging is enabled only for a file database; the in-memory one is left
			// as opened.
			if (!database.isInMemoryDatabase())
				database.enableWriteAheadLogging();
		}
		catch (Exception e) {
			throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
		}

		log.info("Opened database {} successfully", dbName);
	}

	@Override
	public void execute(String sql) {
		execute(sql, (Object[])null);
	}

	@Override
	public long insert(String sql, Object... args) {
		try {
			// The table is the third space-separated token, so the SQL must read like "INSERT INTO
			// t (a, b) ..." with single spaces. The columns come from the first parenthesis pair.
			String table = sql.split(" ")[2];
			ContentValues values = new ContentValues();
			int columnStartIdx = sql.indexOf("(");
			int columnEndIdx = sql.indexOf(")");
			String columns[] = sql.substring(columnStartIdx + 1, columnEndIdx).split(",");
			for (int i = 0; i < columns.length; ++i) {
				String columnName = columns[i].trim();
				// Arguments match columns by position. Fewer arguments than columns, or a null
				// argument, throws, and the error surfaces as SQLiteLoggerException. An argument
				// of any class not listed below adds no value for its column.
				Object arg = args[i];
				Class argCls = arg.getClass();
				if (argCls == String.class)
					values.put(columnName, (String)arg);
				else if (argCls == Byte.class)
					values.put(columnName, (Byte)arg);
				else if (argCls == Short.class)
					values.put(columnName, (Short)arg);
				else if (argCls == Integer.class)
					values.put(columnName, (Integer)arg);
				else if (argCls == Long.class)
					values.put(columnName, (Long)arg);
				else if (argCls == Float.class)
					values.put(columnName, (Float)arg);
				else if (argCls == Double.class)
					values.put(columnName, (Double)arg);
				else if (argCls == Boolean.class)
					values.put(columnName, (Boolean)arg);
				else if (argCls == byte[].class)
					values.put(columnName, (byte[])arg);
			}
			return database.insert(table, null, values);
		}
		catch (Exception e) {
			throw new SQLiteLoggerException(e.getClass().getName() + ":" + e.getMessage());
		}
	}

	@Override
	public void execute(String sql, Object... args) {
		try {
			// execute(sql) passes a null array, which selects the no-argument execSQL.
			if (args == null)
				database.execSQL(sql);
			else
				database.execSQL(sql, args);
		}
		catch (Exception e) {
			throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	@Override
	public void query(QueryTask task, String sql, Object... args) {
		try {
			// Each bound argument becomes text through convertArgs before the query runs.
			Cursor cursor = database.rawQuery(sql, convertArgs(args));
			// The cursor is only valid inside handle(); it is closed right after, even if handle() throws.
			try {
				task.handle(cursor == null ? null : new SQLiteCursorCouchbase(cursor));
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		catch (Exception e) {
			throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void endTransaction(boolean success) {
		// Without setTransactionSuccessful, endTransaction rolls the transaction back.
		if (success)
			database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public void onOpen(SQLiteConnection connection) {
		// Without a password, connections are opened unkeyed.
		if (dbPassword == null)
			return;
		// double quotes are doubled so the key stays one quoted literal
		String pragma = String.format("PRAGMA key = \"%s\"", new String(dbPassword).replace("\"", "\"\""));
		connection.execute(pragma, null, null);
	}

	@Override
	public void onClose(SQLiteConnection connection) {

	}

	private void setupNativeResource() {
		if (System.getProperty("os.name").contains("Windows")) {
			try {
				String libPath = extractLibraryPath("cbljavasqlcipher");
				// A null path from extractLibraryPath makes setProperty throw, and that is
				// rethrown below as SQLiteLoggerException.
				System.setProperty("com.couchbase.lite.lib.sqlcipher.path", libPath);
			}
			catch (Exception e) {
				throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * String.valueOf turns 5 into "5" and a null element into the text "null"; a null array stays
	 * null.
	 */
	private String[] convertArgs(Object[] args) {
		if (args == null)
			return null;

		String[] ret = new String[args.length];
		for (int i = 0; i < args.length; ++i)
			ret[i] = String.valueOf(args[i]);
		return ret;
	}

	@Override
	public boolean inTransaction() {
		return false;
	}
}
