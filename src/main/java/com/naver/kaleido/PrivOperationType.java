/*
 * Operation kinds with the integer codes that getAsJsonObject writes as "type".
 */
package com.naver.kaleido;

class PrivOperationType {
	enum OperationType {
		/**
		 * The codes are not contiguous: the counter's increment is 11.
		 */
		CREATE(1), DELETE(2), PROPERTY(3), SNAPSHOT(4), ERROR(5), OPQUEUEPACK(6), INTCNT_INC(11);

		final int code;

		OperationType(int code) {
			this.code = code;
		}

		/**
		 * An unknown code, such as 7, throws KaleidoRuntimeException.
		 */
		static OperationType fromCode(int code) {
			for (OperationType t : values()) {
				if (t.code == code)
					return t;
			}
			throw new KaleidoRuntimeException("unknown operation type " + code);
		}

		// an empty operation of this type, filled in by setSnapshot
		PrivOperations.Operation newOperation() {
			// INTCNT_INC reaches default and gives a KaleidoIntCnt.IncOperation.
			switch (this) {
			case CREATE:
				return new PrivOperations.CreateOperation();
			case DELETE:
				return new PrivOperations.DeleteOperation();
			case PROPERTY:
				return new PrivOperations.PropertyOperation();
			case SNAPSHOT:
				return new PrivOperations.SnapshotOperation();
			case ERROR:
				return new PrivOperations.ErrorOperation();
			case OPQUEUEPACK:
				return new PrivOperations.OpQueuePackOperation();
			default:
				return new KaleidoIntCnt.IncOperation();
			}
		}
	}
}
