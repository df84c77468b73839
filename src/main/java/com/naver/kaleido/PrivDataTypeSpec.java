package com.naver.kaleido;

class PrivDataTypeSpec {
	/**
	 * The classes a data type holds. A counter holds none, so every spec is empty and equal.
	 */
	static class FullDataTypeSpec implements DataTypeSpec {
		boolean equivalent(FullDataTypeSpec spec) {
			return equals(spec);
		}

		byte[] toBytes() {
			return new byte[0];
		}

		static FullDataTypeSpec fromBytes(byte[] bytes) {
			return new FullDataTypeSpec();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FullDataTypeSpec;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "";
		}
	}
}
