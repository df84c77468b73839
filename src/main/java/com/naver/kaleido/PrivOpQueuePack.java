/*
 * Carries one data type's identity, operations and checkpoint. addSummary sets bits in summary,
 * the has*Bit methods test them, and exclude trims operations from the front of the queue.
 */
package com.naver.kaleido;

import java.util.List;

class PrivOpQueuePack {
	/**
	 * One data type's operations and checkpoint, as pushed and pulled. The summary holds the
	 * state bits: CREATE 1, ATTACH 2, DETACH 4, DELETE 8, SNAPSHOT 16, ERROR 32.
	 */
	static class OpQueuePack {
		/**
		 * Each constant is a distinct power of two, so any mix fits in one byte; all six together
		 * make 63.
		 */
		static final byte CREATE = 1, ATTACH = 2, DETACH = 4, DELETE = 8, SNAPSHOT = 16, ERROR = 32;

		private PrivUid.Dtuid dtuid;
		private String key;
		private byte type;
		private short epoch;
		private PrivOpQueue.OpQueue opQueue;
		private PrivCheckPoint.CheckPoint checkPoint;
		private byte summary;
		private PrivDataTypeSpec.FullDataTypeSpec typeSpec;

		/**
		 * The copy shares the same opQueue, checkPoint and typeSpec objects, so changes made to
		 * the queue through either pack show in both.
		 */
		OpQueuePack(OpQueuePack pack) {
			this(pack.dtuid, pack.key, pack.type, pack.epoch, pack.opQueue, pack.checkPoint, pack.summary, pack.typeSpec);
		}

		OpQueuePack(PrivUid.Dtuid dtuid, String key, byte type, short epoch, PrivOpQueue.OpQueue opQueue,
				PrivCheckPoint.CheckPoint checkPoint, byte summary, PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
			this.dtuid = dtuid;
			this.key = key;
			this.type = type;
			this.epoch = epoch;
			this.opQueue = opQueue;
			this.checkPoint = checkPoint;
			this.summary = summary;
			this.typeSpec = typeSpec;
		}

		String getKey() { return key; }
		PrivUid.Dtuid getDtuid() { return dtuid; }
		byte getType() { return type; }
		short getEpoch() { return epoch; }
		PrivCheckPoint.CheckPoint getCheckPoint() { return checkPoint; }
		PrivOpQueue.OpQueue getOpQueue() { return opQueue; }
		void setOpQueue(PrivOpQueue.OpQueue opQueue) { this.opQueue = opQueue; }
		/**
		 * This is the same queue object getOpQueue returns, seen as a List.
		 */
		List<PrivOperations.Operation> getOperations() { return opQueue; }
		byte getSummary() { return summary; }
		PrivDataTypeSpec.FullDataTypeSpec getTypeSpec() { return typeSpec; }

		boolean hasAttachBit() { return (summary & ATTACH) != 0; }
		boolean hasDetachBit() { return (summary & DETACH) != 0; }
		boolean hasDeleteBit() { return (summary & DELETE) != 0; }
		boolean hasSnapshotBit() { return (summary & SNAPSHOT) != 0; }
		boolean hasErrorBit() { return (summary & ERROR) != 0; }

		void addSummary(byte bit) {
			// OR keeps the bits already set; for example, summary 3 (CREATE|ATTACH) plus DETACH
			// gives 7, and adding DETACH again leaves 7.
			summary |= bit;
		}

		// drops count operations from the front
		void exclude(int count) {
			// The loop stops on an empty queue, so a count larger than the queue just empties it,
			// and a count of zero or less removes nothing.
			for (int i = 0; i < count && !opQueue.isEmpty(); i++)
				opQueue.removeFirst();
		}

		@Override
		public String toString() {
			return "OpQueuePack[" + key + " " + dtuid + " summary:" + summary + " cp:" + checkPoint + " ops:" + opQueue + "]";
		}
	}
}
