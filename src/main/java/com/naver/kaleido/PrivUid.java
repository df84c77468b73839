package com.naver.kaleido;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

class PrivUid {
	/**
	 * A unique id (of a data type, a user or a client), kept as its UUID string.
	 */
	static class Dtuid {
		private final String id;

		Dtuid() {
			this(UUID.randomUUID().toString());
		}

		private Dtuid(String id) {
			this.id = id;
		}

		static Dtuid fromString(String id) {
			return new Dtuid(id);
		}

		byte[] toBytes() {
			return id.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Dtuid && ((Dtuid) obj).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return id;
		}
	}
}
