/*
 * Encodes byte arrays to standard Base64 text with '=' padding and decodes Base64 bytes back,
 * skipping whitespace. encode works through whole 3-byte groups and then handles a 1- or 2-byte
 * tail. decode strips trailing whitespace and padding, packs four 6-bit values into three bytes,
 * and flushes a partial last group using the padding count.
 */
package com.talvaren.lib.utils.crypto.base64;

public final class Base64Codec {

	private static final char[] standardEncodeTable = new char[64];

	private static final byte[] decodeTable = new byte[128];

	/**
	 * Encode indices 0-25 map to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to digits, 62 to '+' and 63 to
	 * '/'. The reverse table holds the same mapping by ASCII code, with -1 for every other code.
	 */
	static
	{
		for (int j = 0; j < decodeTable.length; ++j) {
			decodeTable[j] = -1;
		}
		for (int i = 'Z'; i >= 'A'; --i) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; --i) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; --i) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}
		decodeTable[43] = 62;
		decodeTable[47] = 63;
		for (int i = 0; i <= 25; i++) {
			standardEncodeTable[i] = (char) ('A' + i);
		}
		for (int i = 26, j = 0; i <= 51; i++, j++) {
			standardEncodeTable[i] = (char) ('a' + j);
		}
		for (int i = 52, j = 0; i <= 61; i++, j++) {
			standardEncodeTable[i] = (char) ('0' + j);
		}
		standardEncodeTable[62] = '+';
		standardEncodeTable[63] = '/';
		emptyBytes = new byte[0];
	}
	/**
	 * Has no initializer of its own, so the value assigned in the static block above survives;
	 * adding one here would overwrite it after the block runs.
	 */
	private static byte[] emptyBytes;
	public static String encode(byte[] data)
	{
		if (data != null) {
			// The bit length decides the tail. Remainder 8 means one leftover byte (two chars plus
			// "=="), and 16 means two (three chars plus "="). For example, 4 bytes give 32 bits,
			// size 1 and remainder 8, so eight chars. Null returns null; empty returns "".
			int bit = data.length << 3;
			if (bit == 0) {
				return "";
			}
			int remainder = bit % 24;
			int size = bit / 24;

			char[] char_array = new char[((remainder != 0) ? (size + 1) : size) << 2];
			byte b1 = 0;
			byte b2 = 0;
			byte b3 = 0;
			byte b4;
			byte b5;
			byte b6;
			byte b7 = b4 = b5= b6= 0;
			int count = 0;
			int start = 0;
			for (int i = 0; i < size; i++) {
				b1 = data[start++];
				b2 = data[start++];
				b3 = data[start++];
				b4 = (byte) (b2 & 0xF);
				b5 = (byte) (b1 & 0x3);
				// Arithmetic shift copies the sign bit of a negative byte, and the XOR clears the
				// copied bits; e.g. 0xFF >> 2 is -1, and -1 ^ 0xC0 cast to byte is 63.
				b6 = (byte) (((b1 & 0xFFFFFF80) == 0) ? (byte) (b1 >> 2)
						: (byte) (b1 >> 2 ^ 0xC0));
				b7 = (byte) (((b2 & 0xFFFFFF80) == 0) ? (byte) (b2 >> 4)
						: (byte) (b2 >> 4 ^ 0xF0));
				byte c8 = (byte) (((b3 & 0xFFFFFF80) == 0) ? (byte) (b3 >> 6)
						: (byte) (b3 >> 6 ^ 0xFC));
				// For example, "Man" (0x4D 0x61 0x6E) gives indices 19, 22, 5 and 46, which is
				// "TWFu".
				char_array[count++] = standardEncodeTable[b6];
				char_array[count++] = standardEncodeTable[(b7 | b5 << 4)];
				char_array[count++] = standardEncodeTable[(c8 | b4 << 2)];
				char_array[count++] = standardEncodeTable[(b3 & 0x3F)];
			}
			if (remainder == 8) {
				b1 = data[start];
				b5 = (byte) (b1 & 0x3);
				b6 = (byte) (((b1 & 0xFFFFFF80) == 0) ? (byte) (b1 >> 2)
						: (byte) (b1 >> 2 ^ 0xC0));

				char_array[count++] = standardEncodeTable[b6];
				char_array[count++] = standardEncodeTable[b5 << 4];
				char_array[count++] = '=';
				char_array[count] = '=';
			} else if (remainder == 16) {
				b1 = data[start];
				b2 = data[(start + 1)];
				b5 = (byte) (b1 & 0x3);
				b4 = (byte) (b2 & 0xF);
				b6 = (byte) (((b1 & 0xFFFFFF80) == 0) ? (byte) (b1 >> 2)
						: (byte) (b1 >> 2 ^ 0xC0));
				b7 = (byte) (((b2 & 0xFFFFFF80) == 0) ? (byte) (b2 >> 4)
						: (byte) (b2 >> 4 ^ 0xF0));

				char_array[count++] = standardEncodeTable[b6];
				char_array[count++] = standardEncodeTable[(b7 | b5 << 4)];
				char_array[count++] = standardEncodeTable[(b4 << 2)];
				char_array[count] = '=';
			}

			return new String(char_array);
		}

		return null;
	}

	public static byte[] decode(byte[] data)
	{
		int i = data.length;

		// An upper bound taken from the raw length, whitespace included. Input shorter than four
		// bytes returns the shared empty array, and null input throws NullPointerException.
		int l = i / 4 * 3;

		if (l == 0) {
			return emptyBytes;
		}
		byte[] a = new byte[l];

		// strip trailing whitespace and count the '=' padding characters
		int k = 0;
		while (i > 0) {
			byte last = data[i - 1];
			if ((last != 10) && (last != 13) && (last != 32) && (last != 9)) {
				if (last != 61) {
					break;
				}
				k++;
			}
			i--;
		}

		int count = 0;
		int chars = 0;
		int j = 0;
		for (int j1 = 0; j1 < i; j1++) {
			byte c = data[j1];
			if ((c != 10) && (c != 13) && (c != 32) && (c != 9)) {
				int b0;
				if ((c >= 65) && (c <= 90)) {
					b0 = c - 65;
				} else if ((c >= 97) && (c <= 122)) {
					b0 = c - 97 + 26;
				} else if ((c >= 48) && (c <= 57)) {
					b0 = c - 48 + 52;
				} else if (c == 43) {
					b0 = 62;
				} else if (c == 47) {
					b0 = 63;
				} else {
					// Any character outside the alphabet, including an '=' that is not trailing,
					// makes the whole result null.
					return null;
				}
				// j overflows on long input, but only its low 24 bits are read when bytes are
				// emitted.
				j = j << 6 | (byte) b0;
				if (chars % 4 == 3) {
					a[(count++)] = (byte) (j >> 16);
					a[(count++)] = (byte) (j >> 8);
					a[(count++)] = (byte) j;
				}
				chars++;
			}
		}

		if (k > 0) {
			// Shifts in zero sextets for the missing chars. For "QQ==", j is 16<<6|16 and k is 2;
			// after the shift, j >> 16 is 0x41, giving one output byte.
			j <<= 6 * k;
			a[(count++)] = (byte) (j >> 16);

			if (k == 1){
				a[(count++)] = (byte) (j >> 8);
			}
		}

		// Trims to the bytes actually written, which is fewer than l when whitespace or padding
		// was present.
		byte[] data0 = new byte[count];

		System.arraycopy(a, 0, data0, 0, count);

		return data0;
	}
}
