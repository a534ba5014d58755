/*
 * Converts bytes to and from Base64 text with the A–Z, a–z, 0–9, '+', '/' alphabet and '='
 * padding. The static initializer fills encodeTable (6-bit value to character) and decodeTable
 * (character to value) once; encoding reads the first table and decoding reads the second.
 * Encoding can break output every 76 characters with CRLF. Decoding first drops every byte outside
 * the alphabet and '=', so line breaks and whitespace are ignored.
 */
package com.talnolio.javarebel;

public class Base64 {
	/**
	 * Text formated Base64 usually separates encoded chunks with \r\n.
	 */
	static final byte[] lineSeparator = "\r\n".getBytes();

	private static byte[] decodeTable = new byte[255];
	private static byte[] encodeTable = new byte[64];

	static {
		int i, j;
		for (i = 0; i < 255; i++) {
			// -1 marks bytes outside the alphabet; isBase64Byte relies on it.
			decodeTable[i] = -1;
		}
		for (i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		for (i = 0; i <= 25; i++) {
			encodeTable[i] = (byte) ('A' + i);
		}
		for (i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (byte) ('a' + j);
		}
		for (i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (byte) ('0' + j);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	/**
	 * @param octect
	 *            unsigned byte, represented with signed byte
	 */
	private static boolean isBase64Byte(byte octect) {
		// '=' has no table entry but must survive stripping so decode can find padding.
		if (octect == '=') {
			return true;
		} else if  (octect < 0 || decodeTable[octect] == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	public static byte[] encode(byte [] binaryData) {
		return encodeWithOptionalChunks(binaryData, false);
	}
	
	public static byte[] encodeWithOptionalChunks(byte[] binaryData, boolean isChunked) {
		int lengthDataBits = binaryData.length * EIGHTBIT;
		int fewBits = lengthDataBits % TWENTYFOURBITGROUP;
		int numberTriplets = lengthDataBits / TWENTYFOURBITGROUP;
		byte encodedData[] = null;
		
		// Four characters per started group of three bytes: 4 input bytes give 32 bits, one
		// triplet and fewBits 8, so OILen is 8.
		int OILen = (fewBits != 0 ? (numberTriplets + 1) * 4 : numberTriplets * 4);
		
		int curChunk = 0;
		if (isChunked) {
			if (lineSeparator.length == 0) {
				curChunk = 0;
			} else {
				// One separator per started 76-character line: 10 bytes give 16 characters,
				// curChunk 1, OILen 18.
				curChunk = (int)Math.ceil(OILen/(float)76);
			}
			OILen += curChunk * lineSeparator.length;
		}
		encodedData = new byte [OILen];
		
		byte k = 0, l = 0, b1 = 0, b2 = 0, b3 = 0;

		int encodedIndex = 0;
		int i = 0;
		int eolCounter = 0;
		int nextEOLOffset = 76;
		for (i = 0; i < numberTriplets; i++) {
			b1 = binaryData[i * 3];
			b2 = binaryData[(i * 3) + 1];
			b3 = binaryData[(i * 3) + 2];

			l = (byte) (b2 & 0x0f);
			k = (byte) (b1 & 0x03);

			// >> sign-extends negative bytes, and XOR with 0xc0 clears the two copied sign bits:
			// for b1 = -1, (-1 >> 2) ^ 0xc0 casts to 63, a valid index.
			byte val1 = (b1 & SIGN) == 0 ? (byte) (b1 >> 2)
					: (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = (b2 & SIGN) == 0 ? (byte) (b2 >> 4)
					: (byte) ((b2) >> 4 ^ 0xf0);
			byte val3 = (b3 & SIGN) == 0 ? (byte) (b3 >> 6)
					: (byte) ((b3) >> 6 ^ 0xfc);

			encodedData[encodedIndex] = encodeTable[val1];
			encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
			encodedData[encodedIndex + 2] = encodeTable[(l << 2) | val3];
			encodedData[encodedIndex + 3] = encodeTable[b3 & 0x3f];
			
			encodedIndex += 4;
			
			if (isChunked) {
				// A separator follows every 76 data characters, and nextEOLOffset counts the
				// separators already written, so the second one falls at 76*2 + 2 = 154.
				if (encodedIndex == nextEOLOffset) {
					// insert new line characters
					System.arraycopy(lineSeparator, 0, encodedData, encodedIndex, lineSeparator.length);
					eolCounter++;
					nextEOLOffset = 76 * (eolCounter + 1) + eolCounter * lineSeparator.length;
					encodedIndex += lineSeparator.length;
				}
			}
		}

		i = numberTriplets * 3;
		if (fewBits == EIGHTBIT) {
			b1 = binaryData[i];
			k = (byte) (b1 & 0x03);
			
			byte val1 = (b1 & SIGN) == 0 ? (byte) (b1 >> 2)
					: (byte) ((b1) >> 2 ^ 0xc0);
			encodedData[encodedIndex] = encodeTable[val1];
			encodedData[encodedIndex + 1] = encodeTable[k << 4];
			// One leftover byte yields two characters and two '=' pads.
			encodedData[encodedIndex + 2] = TAB__;
			encodedData[encodedIndex + 3] = TAB__;
		} else if (fewBits == SIXTEENBIT) {
			b1 = binaryData[i];
			b2 = binaryData[i + 1];
			l = (byte) (b2 & 0x0f);
			k = (byte) (b1 & 0x03);
			
			byte val1 = (b1 & SIGN) == 0 ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = (b2 & SIGN) == 0 ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
			
			encodedData[encodedIndex] = encodeTable[val1];
			encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
			encodedData[encodedIndex + 2] = encodeTable[l << 2];
			// Two leftover bytes yield three characters and one pad.
			encodedData[encodedIndex + 3] = TAB__;
		}
		
		if (isChunked) {
			//Add chunk characters to the end of the encodedData within the context of Base64
			if (eolCounter < curChunk) {
				System.arraycopy(lineSeparator, 0, encodedData, OILen - lineSeparator.length, lineSeparator.length);
			}
		}
		return encodedData;
	}
	
	public static byte[] decode(byte[] encoded) {
		byte[] base64Data = stripNonBase64(encoded);
		if (base64Data.length == 0) {
			return new byte[0];
		}
		// Only whole groups of four characters are read.
		int numberQuadruple = base64Data.length / 4;
		byte decodedData[] = null;
		byte b1=0, b2=0, b3=0, b4 = 0;
		boolean destroyB3, destroyB4;
		int i=0, encodedIndex = 0, dataIndex=0;
		
		dataIndex = base64Data.length;
		//Remove '=' symbols from the end of message, they are not important.
		while (base64Data[dataIndex-1] == '=') {
			dataIndex--;
			// we've removed all data signs, which means the input was just '=='
			if(dataIndex == 0) {
				return new byte[0];
			}
		}
		// Each group gives three bytes, less one per trailing '='; "TWE=" leaves dataIndex 3 with
		// one group, so two bytes.
		decodedData = new byte[dataIndex - numberQuadruple];
		
		for (; i < numberQuadruple; i++) {
			dataIndex = i * 4;
			destroyB3 = base64Data[dataIndex + 2] == '=';
			destroyB4 = base64Data[dataIndex + 3] == '=';

			b1 = decodeTable[base64Data[dataIndex]];
			b2 = decodeTable[base64Data[dataIndex + 1]];
			if (!destroyB3 && !destroyB4) {
				b3 = decodeTable[base64Data[dataIndex + 2]];
				b4 = decodeTable[base64Data[dataIndex + 3]];
				// Table values are 0..63, so shifts bring in no sign bits; the cast keeps the low
				// eight bits.
				decodedData[encodedIndex] = (byte) ((b1 << 2) | b2 >> 4);
				decodedData[encodedIndex + 1] = (byte) (((b2 & 0x0f) << 4) | ((b3 >> 2) & 0x0f));
				decodedData[encodedIndex + 2] = (byte) (b3 << 6 | b4);
			} else if (destroyB3) {
				decodedData[encodedIndex] = (byte) ((b1 << 2) | b2 >> 4);
			} else if (destroyB4) {
				b3 = decodeTable[base64Data[dataIndex + 2]];
				decodedData[encodedIndex] = (byte) ((b1 << 2) | b2 >> 4);
				decodedData[encodedIndex + 1] = (byte) (((b2 & 0x0f) << 4) | ((b3 >> 2) & 0x0f));
			}
			encodedIndex += 3;
		}
		return decodedData;
	}
	
	/**
	 * Remove all head, tail white space chars and other non base64 sybols from
	 * input
	 */
	static byte[] stripNonBase64(byte[] data) {
		// temp is sized for keeping every byte, then trimmed to the j bytes kept.
		byte[] temp = new byte[data.length];
		int j = 0;
		for (int i = 0; i < data.length; i++) {
			if (isBase64Byte(data[i])) {
				temp[j++] = data[i];
			}
		}
		byte[] base64Data = new byte[j];
		System.arraycopy(temp, 0, base64Data, 0, j);
		return base64Data;
	}
	
	/**
	 * Used as a mask: (b & SIGN) == 0 means the byte is non-negative.
	 */
	private static final int SIGN = -128;
	private static final char TAB__ = '=';
	private static final int SIXTEENBIT = 16;
	private static final int TWENTYFOURBITGROUP = 24;
	private static final int EIGHTBIT = 8;
}
