/*
 * Builds the binary form of snapshots and parameters. A Serializer appends big-endian values to an
 * in-memory buffer through chained write calls, and finish returns the bytes written so far.
 */
package com.naver.kaleido;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The binary form of snapshots and operation parameters: big-endian numbers, byte arrays behind
 * their length (-1 for null).
 */
class PrivSerializer {
	static class Serializer {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);

		Serializer write(int value) {
			try {
				out.writeInt(value);
			} catch (IOException e) {
				// The checked exception is rethrown unchecked so the write calls can chain.
				throw new KaleidoRuntimeException(e);
			}
			return this;
		}

		Serializer write(long value) {
			try {
				out.writeLong(value);
			} catch (IOException e) {
				throw new KaleidoRuntimeException(e);
			}
			return this;
		}

		Serializer write(byte[] value) {
			// A null array is written as length -1 with no bytes, an empty one as length 0, so a
			// reader can tell them apart.
			write(value == null ? -1 : value.length);
			if (value != null)
				bytes.write(value, 0, value.length);
			return this;
		}

		byte[] finish() {
			return bytes.toByteArray();
		}
	}

	static class SerializerBuilder {
		static Serializer getDefault() {
			return new Serializer();
		}
	}
}
