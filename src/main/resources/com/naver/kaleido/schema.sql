-- The client's store. Storage runs each statement at open.
CREATE TABLE IF NOT EXISTS clients (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	name TEXT NOT NULL UNIQUE,
	cuid TEXT NOT NULL,
	owner_type TEXT NOT NULL,
	num INTEGER NOT NULL,
	owner BLOB,
	state INTEGER NOT NULL,
	created INTEGER NOT NULL,
	updated INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS datatypes (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	client INTEGER NOT NULL,
	dtkey TEXT NOT NULL,
	dtuid TEXT NOT NULL,
	type INTEGER NOT NULL,
	spec BLOB NOT NULL,
	state TEXT NOT NULL,
	snapshot BLOB NOT NULL,
	property BLOB NOT NULL,
	client_num INTEGER NOT NULL,
	seq INTEGER NOT NULL,
	lamport INTEGER NOT NULL,
	epoch INTEGER NOT NULL,
	cp_lamport INTEGER NOT NULL,
	cp_seq INTEGER NOT NULL
);
-- Operations in the order they were applied (local_lamport). A stored op-queue pack, received
-- while its data type was only prefetched, has a negative local_lamport.
CREATE TABLE IF NOT EXISTS operations (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	datatype INTEGER NOT NULL,
	local_lamport INTEGER NOT NULL,
	type INTEGER NOT NULL,
	client_num INTEGER NOT NULL,
	seq INTEGER NOT NULL,
	lamport INTEGER NOT NULL,
	epoch INTEGER NOT NULL,
	state TEXT NOT NULL,
	params BLOB NOT NULL
);
CREATE INDEX IF NOT EXISTS operations_datatype ON operations (datatype, local_lamport);
