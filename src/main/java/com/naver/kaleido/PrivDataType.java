/*
 * Maps each internal data type to its public DataType and a one-byte code.
 */
package com.naver.kaleido;

class PrivDataType {
	enum FullDataType {
		INTCNT(DataType.INTCNT, 1);

		final DataType type;
		final byte code;

		FullDataType(DataType type, int code) {
			this.type = type;
			this.code = (byte) code;
		}

		/**
		 * For example, code 1 gives INTCNT; any other code throws.
		 */
		static FullDataType fromCode(byte code) {
			for (FullDataType t : values()) {
				if (t.code == code)
					return t;
			}
			throw new KaleidoRuntimeException("unknown data type code " + code);
		}
	}
}
