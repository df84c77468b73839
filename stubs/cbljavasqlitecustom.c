/*
 * Stands in for Couchbase Lite's JNI library "cbljavasqlitecustom" on machines that its jar has no
 * build for (Linux on Arm): the native methods of its SQLite connection and query cursor, done by
 * SQLite with encryption, Debian's SQLCipher, so that a store is keyed by its password there as well.
 * pom.xml builds and names it there only.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>

#define CONNECTION(name) Java_com_couchbase_lite_internal_database_sqlite_SQLiteConnection_##name
#define CURSOR(name) Java_com_couchbase_lite_internal_database_sqlite_SQLiteQueryCursor_##name
#define DB(ptr) ((sqlite3 *) (intptr_t) (ptr))
#define STMT(ptr) ((sqlite3_stmt *) (intptr_t) (ptr))

static void throw_sqlite(JNIEnv *env, int code, const char *message) {
	const char *name = "com/couchbase/lite/internal/database/sqlite/exception/SQLiteException";
	if (code == SQLITE_DONE)
		name = "com/couchbase/lite/internal/database/sqlite/exception/SQLiteDoneException";
	else if ((code & 0xff) == SQLITE_CONSTRAINT)
		name = "com/couchbase/lite/internal/database/sqlite/exception/SQLiteConstraintException";
	else if ((code & 0xff) == SQLITE_BUSY)
		name = "com/couchbase/lite/internal/database/sqlite/exception/SQLiteDatabaseLockedException";
	(*env)->ThrowNew(env, (*env)->FindClass(env, name), message);
}

static void throw_db(JNIEnv *env, sqlite3 *db) {
	throw_sqlite(env, sqlite3_extended_errcode(db), sqlite3_errmsg(db));
}

static jstring text(JNIEnv *env, const unsigned char *value) {
	return value == NULL ? NULL : (*env)->NewStringUTF(env, (const char *) value);
}

JNIEXPORT jlong JNICALL CONNECTION(nativeOpen)(JNIEnv *env, jclass cls, jstring path, jint flags, jstring label,
		jboolean trace, jboolean profile) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	sqlite3 *db = NULL;
	// SQLiteDatabase's CREATE_IF_NECESSARY, else its OPEN_READONLY
	int open = (flags & 0x10000000) ? SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE
			: (flags & 1) ? SQLITE_OPEN_READONLY : SQLITE_OPEN_READWRITE;
	int rc = sqlite3_open_v2(file, &db, open | SQLITE_OPEN_FULLMUTEX, NULL);
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (rc != SQLITE_OK) {
		throw_sqlite(env, rc, db == NULL ? "could not open the database" : sqlite3_errmsg(db));
		sqlite3_close(db);
		return 0;
	}
	sqlite3_busy_timeout(db, 2500);
	return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL CONNECTION(nativeClose)(JNIEnv *env, jclass cls, jlong db) {
	if (sqlite3_close(DB(db)) != SQLITE_OK)
		throw_db(env, DB(db));
}

JNIEXPORT jlong JNICALL CONNECTION(nativePrepareStatement)(JNIEnv *env, jclass cls, jlong db, jstring sql) {
	const char *chars = (*env)->GetStringUTFChars(env, sql, NULL);
	sqlite3_stmt *stmt = NULL;
	int rc = sqlite3_prepare_v2(DB(db), chars, -1, &stmt, NULL);
	(*env)->ReleaseStringUTFChars(env, sql, chars);
	if (rc != SQLITE_OK) {
		throw_db(env, DB(db));
		return 0;
	}
	return (jlong) (intptr_t) stmt;
}

JNIEXPORT void JNICALL CONNECTION(nativeFinalizeStatement)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	sqlite3_finalize(STMT(stmt));
}

JNIEXPORT jint JNICALL CONNECTION(nativeGetParameterCount)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return sqlite3_bind_parameter_count(STMT(stmt));
}

JNIEXPORT jboolean JNICALL CONNECTION(nativeIsReadOnly)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return sqlite3_stmt_readonly(STMT(stmt)) != 0;
}

JNIEXPORT jint JNICALL CONNECTION(nativeGetColumnCount)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return sqlite3_column_count(STMT(stmt));
}

JNIEXPORT jstring JNICALL CONNECTION(nativeGetColumnName)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index) {
	return text(env, (const unsigned char *) sqlite3_column_name(STMT(stmt), index));
}

static void bound(JNIEnv *env, jlong db, int rc) {
	if (rc != SQLITE_OK)
		throw_db(env, DB(db));
}

JNIEXPORT void JNICALL CONNECTION(nativeBindNull)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index) {
	bound(env, db, sqlite3_bind_null(STMT(stmt), index));
}

JNIEXPORT void JNICALL CONNECTION(nativeBindLong)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index, jlong value) {
	bound(env, db, sqlite3_bind_int64(STMT(stmt), index, value));
}

JNIEXPORT void JNICALL CONNECTION(nativeBindDouble)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index, jdouble value) {
	bound(env, db, sqlite3_bind_double(STMT(stmt), index, value));
}

JNIEXPORT void JNICALL CONNECTION(nativeBindString)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index, jstring value) {
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	bound(env, db, sqlite3_bind_text(STMT(stmt), index, chars, -1, SQLITE_TRANSIENT));
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL CONNECTION(nativeBindBlob)(JNIEnv *env, jclass cls, jlong db, jlong stmt, jint index, jbyteArray value) {
	jsize length = (*env)->GetArrayLength(env, value);
	jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
	bound(env, db, sqlite3_bind_blob(STMT(stmt), index, bytes, length, SQLITE_TRANSIENT));
	(*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL CONNECTION(nativeResetStatementAndClearBindings)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	if (sqlite3_reset(STMT(stmt)) != SQLITE_OK)
		throw_db(env, DB(db));
	sqlite3_clear_bindings(STMT(stmt));
}

// a statement that gives rows is for a query, not for execute
static int execute(JNIEnv *env, jlong db, jlong stmt) {
	int rc = sqlite3_step(STMT(stmt));
	if (rc == SQLITE_ROW)
		throw_sqlite(env, SQLITE_MISUSE, "Queries can be performed using query methods only.");
	else if (rc != SQLITE_DONE)
		throw_db(env, DB(db));
	return rc;
}

// the first column of the first row; no row throws SQLiteDoneException
static int first_row(JNIEnv *env, jlong db, jlong stmt) {
	int rc = sqlite3_step(STMT(stmt));
	if (rc == SQLITE_DONE)
		throw_sqlite(env, SQLITE_DONE, NULL);
	else if (rc != SQLITE_ROW)
		throw_db(env, DB(db));
	return rc == SQLITE_ROW && sqlite3_column_count(STMT(stmt)) > 0;
}

JNIEXPORT void JNICALL CONNECTION(nativeExecute)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	execute(env, db, stmt);
}

JNIEXPORT jlong JNICALL CONNECTION(nativeExecuteForLong)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return first_row(env, db, stmt) ? sqlite3_column_int64(STMT(stmt), 0) : -1;
}

JNIEXPORT jstring JNICALL CONNECTION(nativeExecuteForString)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return first_row(env, db, stmt) ? text(env, sqlite3_column_text(STMT(stmt), 0)) : NULL;
}

JNIEXPORT jint JNICALL CONNECTION(nativeExecuteForChangedRowCount)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return execute(env, db, stmt) == SQLITE_DONE ? sqlite3_changes(DB(db)) : -1;
}

JNIEXPORT jlong JNICALL CONNECTION(nativeExecuteForLastInsertedRowId)(JNIEnv *env, jclass cls, jlong db, jlong stmt) {
	return execute(env, db, stmt) == SQLITE_DONE && sqlite3_changes(DB(db)) > 0 ? sqlite3_last_insert_rowid(DB(db)) : -1;
}

JNIEXPORT jint JNICALL CONNECTION(nativeGetDbLookaside)(JNIEnv *env, jclass cls, jlong db) {
	int current = 0, highest = 0;
	sqlite3_db_status(DB(db), SQLITE_DBSTATUS_LOOKASIDE_USED, &current, &highest, 0);
	return current;
}

JNIEXPORT void JNICALL CONNECTION(nativeCancel)(JNIEnv *env, jclass cls, jlong db) {
	sqlite3_interrupt(DB(db));
}

JNIEXPORT void JNICALL CONNECTION(nativeResetCancel)(JNIEnv *env, jclass cls, jlong db, jboolean cancelable) {
}

JNIEXPORT jboolean JNICALL CURSOR(nativeMoveToNext)(JNIEnv *env, jclass cls, jlong stmt) {
	int rc = sqlite3_step(STMT(stmt));
	if (rc != SQLITE_ROW && rc != SQLITE_DONE)
		throw_db(env, sqlite3_db_handle(STMT(stmt)));
	return rc == SQLITE_ROW;
}

JNIEXPORT jstring JNICALL CURSOR(nativeGetString)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	return text(env, sqlite3_column_text(STMT(stmt), column));
}

JNIEXPORT jint JNICALL CURSOR(nativeGetInt)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	return sqlite3_column_int(STMT(stmt), column);
}

JNIEXPORT jlong JNICALL CURSOR(nativeGetLong)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	return sqlite3_column_int64(STMT(stmt), column);
}

JNIEXPORT jdouble JNICALL CURSOR(nativeGetDouble)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	return sqlite3_column_double(STMT(stmt), column);
}

JNIEXPORT jbyteArray JNICALL CURSOR(nativeGetBlob)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	if (sqlite3_column_type(STMT(stmt), column) == SQLITE_NULL)
		return NULL;
	const void *bytes = sqlite3_column_blob(STMT(stmt), column);
	int length = sqlite3_column_bytes(STMT(stmt), column);
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
	return array;
}

JNIEXPORT jboolean JNICALL CURSOR(nativeIsNull)(JNIEnv *env, jclass cls, jlong stmt, jint column) {
	return sqlite3_column_type(STMT(stmt), column) == SQLITE_NULL;
}
