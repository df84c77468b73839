/*
 * Keeps a client, its data types and their operations in SQLite through a SQLiteLogger. The
 * constructor runs the bundled schema. After that, each method reads or writes rows. Data type
 * rows come back as prefetched KaleidoDataTypeImpl objects paired with their RecordKaleidoData,
 * and operation rows as Operation lists. The sign of local_lamport separates the operation rows:
 * the local-operation queries read only positive values, while the pack queries read and delete
 * only negative ones. Multi-step writes run inside one transaction.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The client's SQLite store, created by schema.sql.
 */
class Storage implements Storage4DataType {
	/**
	 * readDatatypes reads by these positions: 0 id, 1 dtkey, 2 dtuid, 3 type, 4 spec, 5 state, 6
	 * snapshot, 7 property, 8 to 11 the operation id, 12 and 13 the checkpoint. The trailing space
	 * lets a WHERE clause be appended directly.
	 */
	private static final String DATATYPE_COLUMNS = "SELECT id, dtkey, dtuid, type, spec, state, snapshot, property, client_num, seq, lamport, epoch, "
			+ "cp_lamport, cp_seq FROM datatypes ";
	/**
	 * readOperations reads by these positions: 0 local_lamport, 1 type, 2 to 5 the operation id, 6
	 * state, 7 params.
	 */
	private static final String OPERATION_COLUMNS = "SELECT local_lamport, type, client_num, seq, lamport, epoch, state, params FROM operations ";

	private final SQLiteLogger logger;

	Storage(SQLiteLogger logger) {
		this.logger = logger;
		// The logger is initialized before the schema statements run on it.
		logger.init();
		InputStream in = Storage.class.getResourceAsStream("schema.sql");
		try {
			// Statements are split at every semicolon, so the schema must not put one inside a
			// statement or a comment.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
			while (scanner.hasNext()) {
				// Strips "--" comments to the line end, then whitespace. A chunk left empty, such
				// as the text after the last semicolon, runs nothing.
				String sql = scanner.next().replaceAll("--[^\n]*", "").trim();
				if (!sql.isEmpty())
					logger.execute(sql);
			}
			in.close();
		} catch (IOException e) {
			// An IOException, here only from closing the stream, becomes the unchecked storage
			// exception with just its message.
			throw new SQLiteLoggerException(e.getMessage());
		}
	}

	void close() {
		logger.close();
	}

	// the stored client of that name, or a new one (with no key) owned by ownerType
	ClientId loadClient(final String name, final UserType ownerType) {
		// Returned when no row has that name: a client with no key, a fresh random cuid and the
		// given owner type.
		final ClientId[] cid = new ClientId[] { new ClientId(name, null, new PrivUid.Dtuid(), ownerType) };
		logger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(SQLiteCursorCouchbase c) {
				// Only the first matching row is read. Its number is set separately, and the owner
				// blob is decoded as UTF-8 text only when it is not null.
				if (c.next()) {
					cid[0] = new ClientId(name, c.getInt(0), PrivUid.Dtuid.fromString(c.getString(1)), UserType.valueOf(c.getString(2)));
					cid[0].setNum(c.getInt(3));
					if (!c.isNull(4))
						cid[0].setOwner(PrivUid.Dtuid.fromString(new String(c.getBlob(4), StandardCharsets.UTF_8)));
				}
			}
		}, "SELECT id, cuid, owner_type, num, owner FROM clients WHERE name = ?", name);
		return cid[0];
	}

	void deleteClient(ClientId cid) {
		// Matches by name, using the client's local key, not by row id.
		logger.execute("DELETE FROM clients WHERE name = ?", cid.getLocalKey());
	}

	void insertClient(ClientId cid, long created, long updated, int state) {
		// The cuid is stored as text and the owner type by name. The generated row id becomes the
		// client's key, which updateClient then matches.
		cid.setKey((int) logger.insert("INSERT INTO clients (name, cuid, owner_type, num, state, created, updated) VALUES (?, ?, ?, ?, ?, ?, ?)",
				cid.getLocalKey(), cid.getCuid().toString(), cid.getOwnerType().name(), cid.getNum(), state, created, updated));
	}

	void updateClient(ClientId cid, long created, byte[] owner) {
		// Matches the key insertClient set, so the client must be stored first; updated always
		// takes the current time.
		logger.execute("UPDATE clients SET num = ?, owner = ?, created = ?, updated = ? WHERE id = ?",
				cid.getNum(), owner, created, System.currentTimeMillis(), cid.getKey());
	}

	@Override
	public int insertDatatype(ClientId cid, PrivKaleidoData.KaleidoDataTypeImpl impl) {
		OperationId opId = impl.getOpId();
		// Returns the generated row id, which the other data type methods take as key. The type is
		// stored by code and the state by name, and the operation id and checkpoint spread over
		// their own columns.
		return (int) logger.insert("INSERT INTO datatypes (client, dtkey, dtuid, type, spec, state, snapshot, property, client_num, seq, lamport, "
				+ "epoch, cp_lamport, cp_seq) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				cid.getKey(), impl.getKey(), impl.getDtuid().toString(), impl.getFullType().code, impl.getFullTypeSpec().toBytes(),
				impl.getFullState().name(), impl.getSnapshot(), impl.getProperty().toBytes(), opId.getClientNum(), opId.getSeq(),
				opId.getLamport(), opId.getEpoch(), impl.getCheckPoint().getLamport(), impl.getCheckPoint().getSeq());
	}

	@Override
	public void updateDatatype(int key, PrivKaleidoData.KaleidoDataTypeImpl impl) {
		OperationId opId = impl.getOpId();
		// Rewrites the columns that change; the owning client, type and spec stay as inserted.
		logger.execute("UPDATE datatypes SET dtkey = ?, dtuid = ?, state = ?, snapshot = ?, property = ?, client_num = ?, seq = ?, lamport = ?, "
				+ "epoch = ?, cp_lamport = ?, cp_seq = ? WHERE id = ?",
				impl.getKey(), impl.getDtuid().toString(), impl.getFullState().name(), impl.getSnapshot(), impl.getProperty().toBytes(),
				opId.getClientNum(), opId.getSeq(), opId.getLamport(), opId.getEpoch(), impl.getCheckPoint().getLamport(),
				impl.getCheckPoint().getSeq(), key);
	}

	/**
	 * The client got its number and owner: its rows and operations made before (numbered
	 * Integer.MIN_VALUE) take them.
	 */
	@Override
	public void updateDatatypeOwner(ClientId cid, int key) {
		// The stored property is decoded, given the client's owner, and written back together with
		// the client's number.
		RecordKaleidoData row = getRawDataType(cid, key);
		PrivDataProperty.DataProperty prop = PrivDataProperty.DataProperty.fromBytes(row.property, false);
		prop.setOwner(cid.getOwner());
		logger.execute("UPDATE datatypes SET client_num = ?, property = ? WHERE id = ?", cid.getNum(), prop.toBytes(), key);
		// Only operations still numbered Integer.MIN_VALUE take the new number; rows already
		// numbered keep theirs.
		logger.execute("UPDATE operations SET client_num = ? WHERE datatype = ? AND client_num = ?", cid.getNum(), key, Integer.MIN_VALUE);
	}

	@Override
	public void deleteDatatype(ClientId cid, int key, String datatypeKey) {
		// The data type's operations are deleted before its row, by storage key alone.
		logger.execute("DELETE FROM operations WHERE datatype = ?", key);
		logger.execute("DELETE FROM datatypes WHERE id = ?", key);
	}

	@Override
	public RecordKaleidoData getRawDataType(ClientId cid, int key) {
		// Keeps only the record of the row with that id; with no such row, next() throws
		// NoSuchElementException.
		return readDatatypes(DATATYPE_COLUMNS + "WHERE id = ?", key).values().iterator().next().getValue();
	}

	@Override
	public Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid) {
		// LinkedHashMap keeps the query's row order, keyed by storage id.
		Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> impls = new LinkedHashMap<Integer, PrivKaleidoData.KaleidoDataTypeImpl>();
		for (Map.Entry<Integer, Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>> e
				: readDatatypes(DATATYPE_COLUMNS + "WHERE client = ?", cid.getKey()).entrySet())
			impls.put(e.getKey(), e.getValue().getKey());
		return impls;
	}

	@Override
	public PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int key) {
		// Same lookup as getRawDataType, keeping the data type object instead of the record.
		return readDatatypes(DATATYPE_COLUMNS + "WHERE id = ?", key).values().iterator().next().getKey();
	}

	@Override
	public Map.Entry<Integer, RecordKaleidoData> loadDatatype(ClientId cid, String datatypeKey) {
		// The first row with that dtkey for the client, returned as its storage id and record;
		// with no row, next() throws NoSuchElementException.
		Map.Entry<Integer, Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>> e
				= readDatatypes(DATATYPE_COLUMNS + "WHERE client = ? AND dtkey = ?", cid.getKey(), datatypeKey).entrySet().iterator().next();
		return new AbstractMap.SimpleEntry<Integer, RecordKaleidoData>(e.getKey(), e.getValue().getValue());
	}

	// each row as a data type (prefetched: not loaded, no broker) and as its record
	private Map<Integer, Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>> readDatatypes(String sql, Object... args) {
		final Map<Integer, Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>> rows
				= new LinkedHashMap<Integer, Map.Entry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>>();
		logger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(SQLiteCursorCouchbase c) {
				while (c.next()) {
					RecordKaleidoData row = new RecordKaleidoData();
					row.state = FullDataState.valueOf(c.getString(5));
					row.snapshot = c.getBlob(6);
					row.property = c.getBlob(7);
					// The operation id comes from columns 8 to 11, with the epoch narrowed to a
					// short.
					row.opId = new OperationId(c.getInt(8), c.getInt(9), c.getLong(10), (short) c.getInt(11));
					row.cp = new PrivCheckPoint.CheckPoint(c.getLong(12), c.getInt(13));
					// The data type is built from its type code, dtuid, dtkey, the client number
					// of its last operation and the decoded property.
					PrivKaleidoData.KaleidoDataTypeImpl impl = PrivDataFactory.DataFactory.create(
							PrivDataType.FullDataType.fromCode((byte) c.getInt(3)), PrivUid.Dtuid.fromString(c.getString(2)),
							c.getString(1), row.opId.getClientNum(), PrivDataProperty.DataProperty.fromBytes(row.property, false));
					impl.setFullTypeSpec(PrivDataTypeSpec.FullDataTypeSpec.fromBytes(c.getBlob(4)));
					impl.setFullState(row.state);
					impl.setSnapshot(row.snapshot);
					// The record keeps its own opId and cp objects; the impl gets what copy() and
					// clone() return.
					impl.setOpId(row.opId.copy());
					impl.setCheckPoint(row.cp.clone());
					// Keyed by storage id; a LinkedHashMap, so callers see rows in query order.
					rows.put(c.getInt(0), new AbstractMap.SimpleEntry<PrivKaleidoData.KaleidoDataTypeImpl, RecordKaleidoData>(impl, row));
				}
			}
		}, sql, args);
		return rows;
	}

	@Override
	public int getMaxSeq(ClientId cid, int key) {
		final int[] max = new int[1];
		logger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(SQLiteCursorCouchbase c) {
				// MAX over no rows gives one NULL row, so a data type with no
				// positive-local_lamport operations of this client gets 0.
				if (c.next() && !c.isNull(0))
					max[0] = c.getInt(0);
			}
		}, "SELECT MAX(seq) FROM operations WHERE datatype = ? AND client_num = ? AND local_lamport > 0", key, cid.getNum());
		return max[0];
	}

	@Override
	public PrivOpQueue.OpQueue getOperationsFromLocalLamport(ClientId cid, int key, long localLamport) {
		// Strictly greater, oldest first, ties by row id: with localLamport 0, every operation
		// with a positive local lamport is read.
		return new PrivOpQueue.OpQueue(readOperations(OPERATION_COLUMNS + "WHERE datatype = ? AND local_lamport > ? ORDER BY local_lamport, id",
				key, localLamport));
	}

	@Override
	public Iterable<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int key, long localLamport) {
		// The bound is negated to reach the negative local_lamport rows. For localLamport 5 it
		// reads local_lamport < -5, nearest zero first: -6, then -7.
		return readOperations(OPERATION_COLUMNS + "WHERE datatype = ? AND local_lamport < ? ORDER BY local_lamport DESC, id",
				key, -localLamport);
	}

	@Override
	public LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(ClientId cid, int key, int seq) {
		// Only this client's own operations from the given seq up, in seq order: seq 3 reads 3, 4,
		// and so on.
		return readOperations(OPERATION_COLUMNS + "WHERE datatype = ? AND client_num = ? AND seq >= ? AND local_lamport > 0 ORDER BY seq",
				key, cid.getNum(), seq);
	}

	private LinkedList<PrivOperations.Operation> readOperations(String sql, Object... args) {
		final LinkedList<PrivOperations.Operation> ops = new LinkedList<PrivOperations.Operation>();
		logger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(SQLiteCursorCouchbase c) {
				while (c.next()) {
					// The stored type code picks the operation class; its id, local lamport, state
					// and params blob are then set.
					PrivOperations.Operation op = PrivOperationType.OperationType.fromCode(c.getInt(1)).newOperation();
					op.setOpId(new OperationId(c.getInt(2), c.getInt(3), c.getLong(4), (short) c.getInt(5)));
					op.setLocalLamport(c.getLong(0));
					op.setDataState(FullDataState.valueOf(c.getString(6)));
					op.setSnapshot(c.getBlob(7));
					ops.add(op);
				}
			}
		}, sql, args);
		return ops;
	}

	/**
	 * Stores a received pack's operations and the server's checkpoint; resetHistory first drops
	 * the operations stored before.
	 */
	@Override
	public void insertOpQueuePack(ClientId cid, int key, PrivCheckPoint.CheckPoint cp, List<PrivOperations.Operation> ops, boolean resetHistory) {
		// done turns true only after every step, so any exception ends the transaction as failed.
		boolean done = false;
		logger.beginTransaction();
		try {
			// With resetHistory, every stored operation of the data type is deleted, whatever the
			// sign of its local lamport.
			if (resetHistory)
				logger.execute("DELETE FROM operations WHERE datatype = ?", key);
			// Each operation keeps the local lamport it carries, so that sign decides which
			// queries see it.
			for (PrivOperations.Operation op : ops)
				insertLocalOperation(cid, key, op);
			// The checkpoint moves in the same transaction as the operations, so the two end
			// together.
			logger.execute("UPDATE datatypes SET cp_lamport = ?, cp_seq = ? WHERE id = ?", cp.getLamport(), cp.getSeq(), key);
			done = true;
		} finally {
			logger.endTransaction(done);
		}
	}

	@Override
	public void deleteOpQueuePackOperations(ClientId cid, int key) {
		// Only negative local_lamport rows are deleted; positive ones stay.
		logger.execute("DELETE FROM operations WHERE datatype = ? AND local_lamport < 0", key);
	}

	@Override
	public void insertLocalOperation(ClientId cid, int key, PrivOperations.Operation op) {
		// The local lamport is stored as given, and its sign decides which queries read the row.
		logger.insert("INSERT INTO operations (datatype, local_lamport, type, client_num, seq, lamport, epoch, state, params) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", key, op.getLocalLamport(), op.getType().code, op.getClientNum(), op.getSeq(),
				op.getLamport(), op.getEpoch(), op.getDataState().name(), op.getSnapshot());
	}

	@Override
	public void deleteNoOperation(ClientId cid, int key, PrivOperations.Operation op) {
		// Matches by client number and seq, so every operation of that data type with that pair is
		// deleted.
		logger.execute("DELETE FROM operations WHERE datatype = ? AND client_num = ? AND seq = ?", key, op.getClientNum(), op.getSeq());
	}

	// the data type now starts from the snapshot: only the local operations still valid stay
	@Override
	public void resetToSnapshot(ClientId cid, int key, PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueue.OpQueue validOps) {
		boolean done = false;
		logger.beginTransaction();
		try {
			// All operations are cleared first, then the row is rewritten from impl, then validOps
			// go back in with their own local lamports; a failure at any step ends the transaction
			// as failed.
			logger.execute("DELETE FROM operations WHERE datatype = ?", key);
			updateDatatype(key, impl);
			for (PrivOperations.Operation op : validOps)
				insertLocalOperation(cid, key, op);
			done = true;
		} finally {
			logger.endTransaction(done);
		}
	}
}
