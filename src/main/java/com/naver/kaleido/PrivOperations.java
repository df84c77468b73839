/*
 * Defines the operations that change a data type. Each one has a binary form: getSnapshot writes
 * its parameters and setSnapshot reads them back, so an empty instance from
 * OperationType.newOperation can be rebuilt from stored or received bytes. executeLocal and
 * executeRemote apply the operation to a KaleidoDataTypeImpl; for several kinds the two paths do
 * the same or nothing. An OperationId carries client number, seq, lamport and epoch, and
 * getAsJsonObject exposes these with the type code and data state.
 */
package com.naver.kaleido;

import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PrivOperations {
	/**
	 * An operation on a data type. Its parameters have a binary form (getSnapshot/setSnapshot) in
	 * which it is stored and sent.
	 */
	abstract static class Operation {
		private final PrivOperationType.OperationType type;
		/**
		 * Until setOpId runs, this is the default id: client number MIN_VALUE, seq 0, lamport 0,
		 * epoch MIN_VALUE.
		 */
		private OperationId opId = new OperationId();
		private FullDataState dataState = FullDataState.LOCALLY_STORED;
		/**
		 * setOpId sets this to the id's lamport; setLocalLamport can later move it apart from the
		 * id.
		 */
		private long localLamport;

		Operation(PrivOperationType.OperationType type) {
			this.type = type;
		}

		/**
		 * setSnapshot must read exactly what getSnapshot writes, in the same order, so that a
		 * fresh instance given those bytes regains the parameters.
		 */
		abstract byte[] getSnapshot();

		abstract void setSnapshot(byte[] bytes);

		abstract String toStringOfParams();

		abstract Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType);

		abstract Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType);

		/**
		 * Only the header fields go in, not the subclass parameters; the state is written by its
		 * enum name.
		 */
		JsonObject getAsJsonObject() {
			JsonObject obj = new JsonObject();
			obj.addProperty("type", type.code);
			obj.addProperty("clientNum", getClientNum());
			obj.addProperty("seq", getSeq());
			obj.addProperty("lamport", getLamport());
			// The raw short is written here, so the default epoch appears as -32768, while
			// OperationId.toString shows it as 0.
			obj.addProperty("epoch", getEpoch());
			obj.addProperty("state", dataState.name());
			return obj;
		}

		PrivOperationType.OperationType getType() { return type; }

		void setOpId(OperationId opId) {
			// A copy is kept, so later next() or rollback() calls on the caller's OperationId do
			// not move this operation's id.
			this.opId = opId.copy();
			this.localLamport = opId.getLamport();
		}

		OperationId getOpId() { return opId; }
		FullDataState getDataState() { return dataState; }
		void setDataState(FullDataState dataState) { this.dataState = dataState; }
		int getClientNum() { return opId.getClientNum(); }
		/**
		 * This changes the operation's own copy of the id only.
		 */
		void setClientNum(int clientNum) { opId.setClientNum(clientNum); }
		int getSeq() { return opId.getSeq(); }
		long getLamport() { return opId.getLamport(); }
		short getEpoch() { return opId.getEpoch(); }
		long getLocalLamport() { return localLamport; }
		void setLocalLamport(long localLamport) { this.localLamport = localLamport; }

		@Override
		public String toString() {
			// For example, client 5, seq 3, lamport 7 and the default epoch print as
			// CREATE(5:3:7:0){}.
			return type + opId.toString() + "{" + toStringOfParams() + "}";
		}
	}

	/**
	 * Brings the data type into being: its initial snapshot and property.
	 */
	static class CreateOperation extends Operation {
		private byte[] snapshot;
		private byte[] property;

		CreateOperation() {
			super(PrivOperationType.OperationType.CREATE);
		}

		/**
		 * Captures the data type's snapshot and property bytes at construction time.
		 */
		CreateOperation(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			this();
			snapshot = dataType.getSnapshot();
			property = dataType.getProperty().toBytes();
		}

		@Override
		byte[] getSnapshot() {
			// Writes the snapshot, then the property; setSnapshot reads them back in that order.
			return PrivSerializer.SerializerBuilder.getDefault().write(snapshot).write(property).finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
			snapshot = d.readBytes();
			property = d.readBytes();
		}

		@Override
		String toStringOfParams() {
			return "";
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// Makes no change to dataType and reports TRUE.
			return Boolean.TRUE;
		}

		// another client's property is taken; our own is already in place
		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// The snapshot is replaced in either case, even for this client's own create.
			dataType.setSnapshot(snapshot);
			if (dataType.getClientNum() != getClientNum())
				dataType.setProperty(property);
			return null;
		}
	}

	static class DeleteOperation extends Operation {
		DeleteOperation() {
			super(PrivOperationType.OperationType.DELETE);
		}

		@Override
		byte[] getSnapshot() {
			// This operation has no parameters: its form is empty, and setSnapshot ignores
			// whatever bytes it gets.
			return new byte[0];
		}

		@Override
		void setSnapshot(byte[] bytes) {
		}

		@Override
		String toStringOfParams() {
			return "";
		}

		// never sent: local deleting; else deleting until the server confirms
		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// For example, ATTACHED becomes DELETING, as does every state other than
			// LOCALLY_STORED.
			dataType.updateFullState(dataType.getFullState() == FullDataState.LOCALLY_STORED
					? FullDataState.LOCAL_DELETING : FullDataState.DELETING);
			return Boolean.TRUE;
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// A remote delete goes straight to MEMORY_ONLY, whatever the current state.
			dataType.updateFullState(FullDataState.MEMORY_ONLY);
			return null;
		}
	}

	static class PropertyOperation extends Operation {
		private PrivDataProperty.DataProperty property;

		PropertyOperation() {
			super(PrivOperationType.OperationType.PROPERTY);
		}

		PropertyOperation(PrivDataProperty.DataProperty property) {
			this();
			this.property = property;
		}

		/**
		 * Builds a change that carries only this one custom entry, so merging it leaves the owner,
		 * the ACEs and other customs as they are.
		 */
		static PropertyOperation createForCustom(String name, String value) {
			PrivDataProperty.DataProperty prop = new PrivDataProperty.DataProperty(null, null, null, null);
			prop.updateCustom(name, value, PrivTimestamp.Timestamp.oldest);
			return new PropertyOperation(prop);
		}

		@Override
		byte[] getSnapshot() {
			// property must be set, by a constructor or by setSnapshot; the bytes are its JSON.
			return property.toBytes();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			// With nullable false, null bytes give an empty property rather than null, so merge
			// and toStringOfParams still get an object.
			property = PrivDataProperty.DataProperty.fromBytes(bytes, false);
		}

		@Override
		String toStringOfParams() {
			return property.toString();
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// The change is stamped with a Timestamp built from this operation's id. merge takes
			// only the non-null entries, and a user entry with code NONE removes that user.
			dataType.getProperty().merge(property, new PrivTimestamp.Timestamp(getOpId()));
			return Boolean.TRUE;
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// The local and remote paths merge the same way.
			return executeLocal(dataType);
		}
	}

	/**
	 * The server's state of a data type: its snapshot, property and the server lamport it was
	 * taken at; its seq is the last of the client's own operations it holds.
	 */
	static class SnapshotOperation extends Operation {
		private byte[] snapshot;
		private byte[] property;
		private long serverLamport;

		SnapshotOperation() {
			super(PrivOperationType.OperationType.SNAPSHOT);
		}

		SnapshotOperation(byte[] snapshot, byte[] property, long serverLamport) {
			this();
			this.snapshot = snapshot;
			this.property = property;
			this.serverLamport = serverLamport;
		}

		byte[] getProperty() {
			return property;
		}

		long getServerLamport() {
			return serverLamport;
		}

		@Override
		byte[] getSnapshot() {
			// The order is snapshot, property, serverLamport, matching setSnapshot.
			return PrivSerializer.SerializerBuilder.getDefault().write(snapshot).write(property).write(serverLamport).finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
			snapshot = d.readBytes();
			property = d.readBytes();
			serverLamport = d.readLong();
		}

		@Override
		String toStringOfParams() {
			return "serverLamport:" + serverLamport;
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// The local and remote paths both apply the server's state.
			return executeRemote(dataType);
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// A null part leaves the current snapshot or property in place, so a snapshot can
			// carry just one of them.
			if (snapshot != null)
				dataType.setSnapshot(snapshot);
			if (property != null)
				dataType.setProperty(property);
			return null;
		}
	}

	/**
	 * The server's refusal of a pack, first in a pack with the error bit.
	 */
	static class ErrorOperation extends Operation {
		/**
		 * Results are stored and sent by ordinal, so reordering or inserting values changes what
		 * existing codes mean.
		 */
		enum Result {
			ERR_NOT_EXIST, ERR_NOT_ATTACHED, ERR_NOT_ATTACHED_NO_AUTHORTY, ERR_CREATE_KEY_USED, ERR_CREATE_DUPLICATE_DTUID,
			ERR_ATTACH_WRONG_TYPE, ERR_NO_AUTHORITY_TO_READ, ERR_NO_AUTHORITY_TO_WRITE, ERR_NO_AUTHORITY_TO_CREATE,
			ERR_PROTOCOL_VIOLATION
		}

		private Result result;

		ErrorOperation() {
			super(PrivOperationType.OperationType.ERROR);
		}

		ErrorOperation(Result result) {
			this();
			this.result = result;
		}

		Result getResult() {
			return result;
		}

		@Override
		byte[] getSnapshot() {
			// For example, ERR_NOT_ATTACHED is written as the int 1.
			return PrivSerializer.SerializerBuilder.getDefault().write(result.ordinal()).finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
			result = Result.values()[PrivDeserializer.DeserializerBuilder.getDefault(bytes).readInt()];
		}

		@Override
		String toStringOfParams() {
			return String.valueOf(result);
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// Changes nothing on either path; the refusal is read through getResult.
			return null;
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			return null;
		}
	}

	/**
	 * A pack received while its data type was only prefetched, stored (with a negative local
	 * lamport) to be applied when the data type is loaded.
	 */
	static class OpQueuePackOperation extends Operation {
		private FullDataState fullDataState;
		private PrivOpQueuePack.OpQueuePack opQueuePack;
		private PrivCheckPoint.CheckPoint checkPoint;

		OpQueuePackOperation() {
			super(PrivOperationType.OperationType.OPQUEUEPACK);
		}

		OpQueuePackOperation(FullDataState fullDataState, PrivOpQueuePack.OpQueuePack opQueuePack, PrivCheckPoint.CheckPoint checkPoint) {
			this();
			this.fullDataState = fullDataState;
			this.opQueuePack = opQueuePack;
			this.checkPoint = checkPoint;
		}

		PrivCheckPoint.CheckPoint getCheckPoint() { return checkPoint; }
		FullDataState getFullDataState() { return fullDataState; }
		PrivOpQueuePack.OpQueuePack getOpQueuePack() { return opQueuePack; }

		@Override
		byte[] getSnapshot() {
			// Stored as JSON with the keys state (the enum name), pack and cp, through the shared
			// Gson.
			JsonObject obj = new JsonObject();
			obj.addProperty("state", fullDataState.name());
			obj.add("pack", PrivProtocol.GSON.toJsonTree(opQueuePack));
			obj.add("cp", PrivProtocol.GSON.toJsonTree(checkPoint));
			return obj.toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		void setSnapshot(byte[] bytes) {
			// Expects the three keys that getSnapshot writes.
			JsonObject obj = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
			// valueOf needs the exact enum name, so renaming a FullDataState value breaks stored
			// operations.
			fullDataState = FullDataState.valueOf(obj.get("state").getAsString());
			opQueuePack = PrivProtocol.GSON.fromJson(obj.get("pack"), PrivOpQueuePack.OpQueuePack.class);
			checkPoint = PrivProtocol.GSON.fromJson(obj.get("cp"), PrivCheckPoint.CheckPoint.class);
		}

		@Override
		String toStringOfParams() {
			return fullDataState + " " + checkPoint;
		}

		@Override
		Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			// Applies nothing itself; its state, pack and checkpoint are read through the getters.
			return null;
		}

		@Override
		Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
			return null;
		}
	}
}
