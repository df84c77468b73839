/*
 * Turns bytes into an uppercase hex string through a keyed, byte-by-byte XOR whose running key
 * depends on earlier output, and turns such a string back. encode and decode share one key chain:
 * it starts at key3 and after each byte becomes (c + key) * key1 + key2, where c is the encoded
 * byte from 0 to 255. Because c appears in the hex, decode can rebuild the same chain. The hex
 * helpers convert between digit values, ASCII hex characters and bytes.
 */
package base;

import java.io.Serializable;

public class HexEncoder implements Serializable {

	private static final long serialVersionUID = 2685420515989193615L;

	public int key1;
	public int key2;
	public int key3;

	public HexEncoder(int key1, int key2, int key3) {
		this.key1 = key1;
		this.key2 = key2;
		this.key3 = key3;
	}

	// 0~15 사이의 값으로 16진수 한글자를 만드는 함수.
	public byte toHex(int value) {
		// Values above 15 become '0'; encode passes only values from 0 to 255, whose high and low
		// digits are both 0..15.
		if (value > 15) {
			value = 0;
		}
		return HEX[value];
	}

	// 16진수로 변경한다.
	public String toHex(int[] bytes) {
		if (bytes == null) {
			return null;
		}

		// Two characters per value, high digit first: 171 gives 171/16 = 10 and 171%16 = 11, which
		// is "AB".
		byte[] hex = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length * 2; i++) {
			hex[i] = 0;
		}

		for (int i = 0; i < bytes.length; i++) {
			int ii = i * 2;
			hex[ii + 0] = toHex(bytes[i] / 16);
			hex[ii + 1] = toHex(bytes[i] % 16);
		}

		String res = new String(hex);

		return res;
	}

	// 16진수 한글자 -> 10진수로 바꾸는 함수
	public byte hexToByte(byte ch) {
		byte res = 0;

		// The cases are character codes: 97..102 are 'a'..'f' and 65..70 are 'A'..'F'; any other
		// character is treated as a decimal digit by subtracting '0' (48).
		switch (ch) {
		case 97:
		case 65:
			res = 10;
			break;
		case 98:
		case 66:
			res = 11;
			break;
		case 99:
		case 67:
			res = 12;
			break;
		case 100:
		case 68:
			res = 13;
			break;
		case 101:
		case 69:
			res = 14;
			break;
		case 102:
		case 70:
			res = 15;
			break;
		default:
			res = (byte) (ch - 48);
		}

		return res;
	}

	// 16진수로 이루어진 문자열 -> byte값으로 바꾸는 함수
	public byte hexToByte(byte[] hex) {
		int res = 0;

		for (int i = 0; i < hex.length; i++) {
			// Accumulates in base 16 and keeps only the low 8 bits, so "FF" gives 255, which casts
			// to byte -1.
			res = res * 16 + hexToByte(hex[i]);
		}

		return (byte) res;
	}

	// 16진수 문자열 -> byte 배열
	// 2글자가 1바이트로 변환된다.
	public byte[] hexToBytes(byte[] hex) {
		// An odd trailing character is dropped.
		int len = hex.length / 2;

		byte[] res = new byte[len];
		byte[] test = new byte[2];

		for (int i = 0; i < len; i++) {
			test[0] = hex[i * 2 + 0];
			test[1] = hex[i * 2 + 1];

			int value = hexToByte(test);
			if (value < 0) {
				value += 256;
			}

			res[i] = (byte) value;
		}

		return res;
	}

	public String encode(byte[] bytes) {
		int[] res = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			res[i] = 0;
		}

		// Running key as a long; the multiply can overflow and wrap, which happens identically in
		// encode and decode, so the two stay in step.
		long key = key3;

		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			if (b < 0) {
				b += 256;
			}

			// Low 8 bits of b XOR key/256. With key3 = 0, the first key/256 is 0, so 'A' (65)
			// encodes to 65, hex "41", and the key becomes (65 + 0) * key1 + key2.
			res[i] = ((byte) (b ^ (key / 256)));
			if (res[i] < 0) {
				res[i] += 256;
			}

			int x = ((byte) res[i]);
			if (x < 0) {
				x += 256;
			}

			// The key advances from the encoded byte, which decode also reads, not from the plain
			// byte.
			key = (x + key) * key1 + key2;
		}

		return toHex(res);
	}

	public String decode(byte[] hex) {
		if (hex == null) {
			return null;
		}

		byte[] bytes = hexToBytes(hex);

		byte[] res = new byte[hex.length / 2];
		for (int i = 0; i < hex.length / 2; i++) {
			res[i] = 0;
		}

		long key = key3;

		long b;

		for (int i = 0; i < hex.length / 2; i++) {
			if (bytes[i] < 0) {
				b = 256 + bytes[i];
			} else {
				b = bytes[i];
			}

			res[i] = (byte) (b ^ (key / 256));
			key = (b + key) * key1 + key2;
		}

		// The bytes become text in the platform default charset, matching the getBytes() call in
		// HexMap.
		return new String(res);
	}

	private static final byte HEX[] = { (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C',
			(byte) 'D', (byte) 'E', (byte) 'F' };
}
