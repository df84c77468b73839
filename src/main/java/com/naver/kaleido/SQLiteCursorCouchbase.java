/*
 * Wraps a Couchbase Lite cursor behind the calls Storage's query tasks use. Column indexes are
 * zero-based positions in the SELECT list.
 */
package com.naver.kaleido;

import com.couchbase.lite.internal.database.cursor.Cursor;

class SQLiteCursorCouchbase {
	private final Cursor cursor;

	SQLiteCursorCouchbase(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Advances before reading, so a task calls it before touching the first row.
	 */
	boolean next() { return cursor.moveToNext(); }
	boolean isNull(int i) { return cursor.isNull(i); }
	int getInt(int i) { return cursor.getInt(i); }
	long getLong(int i) { return cursor.getLong(i); }
	String getString(int i) { return cursor.getString(i); }
	byte[] getBlob(int i) { return cursor.getBlob(i); }
}
