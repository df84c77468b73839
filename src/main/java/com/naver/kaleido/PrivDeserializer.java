/*
 * Reads big-endian ints, longs and length-prefixed byte arrays out of a byte array. Any
 * IOException is wrapped in a KaleidoRuntimeException.
 */
package com.naver.kaleido;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class PrivDeserializer {
	static class Deserializer {
		private final DataInputStream in;

		Deserializer(byte[] bytes) {
			in = new DataInputStream(new ByteArrayInputStream(bytes));
		}

		int readInt() {
			try {
				return in.readInt();
			} catch (IOException e) {
				throw new KaleidoRuntimeException(e);
			}
		}

		long readLong() {
			try {
				return in.readLong();
			} catch (IOException e) {
				throw new KaleidoRuntimeException(e);
			}
		}

		/**
		 * A negative length prefix gives null. A prefix of 3 reads exactly three bytes, and it
		 * throws if fewer remain, since readFully raises EOFException.
		 */
		byte[] readBytes() {
			int length = readInt();
			if (length < 0)
				return null;
			byte[] value = new byte[length];
			try {
				in.readFully(value);
			} catch (IOException e) {
				throw new KaleidoRuntimeException(e);
			}
			return value;
		}
	}

	static class DeserializerBuilder {
		static Deserializer getDefault(byte[] bytes) {
			return new Deserializer(bytes);
		}
	}
}
