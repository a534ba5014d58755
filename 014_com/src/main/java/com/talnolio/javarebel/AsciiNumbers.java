/*
 * Parses and formats integers as ASCII bytes in ByteSeq buffers without going through String. The
 * parsers scan from start() to end(). Most writers append, but prependHexInt writes backwards in
 * front of start() and then moves start(). The formatters share one pattern: handle the sign and
 * the minimum value, shortcut single digits, then walk a descending power table, padding zeros
 * after the first digit.
 */
package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;

public class AsciiNumbers {

	/**
	 * Bytes up to 32 before any digit are skipped, and a minus is accepted only before digits. The
	 * first other byte ends the scan, so "  -42x" gives -42. Input with no digits throws
	 * NumberFormatException.
	 */
	public static int parseInt(ByteSeq seq) {
		int result = 0;
		boolean hasDigits = false;
		boolean negative = false;
		for (int i = seq.start(); i < seq.end(); i++) {
			byte b = seq.byteAt(i);
			if (b <= SPACE) {
				if (hasDigits)
					break; // If whitepsace, stop if we have already seen digits
			}
			else if (b >= '0' && b <= '9') {
				result = (10 * result) + (b - '0');
				hasDigits = true;
			} else if (b == MINUS && !hasDigits) {
				negative = true;
			} else {
				break; // Something else; assume end
			}
		}
		if (hasDigits)
			return negative ? -result : result;
		else throw new NumberFormatException(seq.toString());
	}

	/**
	 * Same scan as parseInt, accumulating in a long.
	 */
	public static long parseLong(ByteSeq seq) {
		long result = 0;
		boolean hasDigits = false;
		boolean negative = false;
		for (int i = seq.start(); i < seq.end(); i++) {
			byte b = seq.byteAt(i);
			if (b <= SPACE) {
				if (hasDigits)
					break; // If whitepsace, stop if we have already seen digits
			}
			else if (b >= '0' && b <= '9') {
				result = (10L * result) + (b - '0');
				hasDigits = true;
			} else if (b == MINUS && !hasDigits) {
				negative = true;
			} else {
				break; // Something else; assume end
			}
		}
		if (hasDigits)
			return negative ? -result : result;
		else throw new NumberFormatException(seq.toString());
	}

	public static void writeHexInt(ByteSeq buf, int integer) {
		if (integer < 0) {
			buf.append(MINUS);
			// Negating MIN_VALUE overflows back to itself, so its digits 80000000 are written
			// directly after the minus.
			if (integer == Integer.MIN_VALUE) {
				buf.append((byte) '8'); buf.append((byte) '0');
				buf.append((byte) '0'); buf.append((byte) '0');
				buf.append((byte) '0'); buf.append((byte) '0');
				buf.append((byte) '0'); buf.append((byte) '0');
				return;
			}
			integer = -integer;
		}

		if (integer < 16) {
			buf.append(DIGITS[integer]);
			return;
		}

		// For 0x1F0, powers above 0x100 are skipped and then 1 and F are written. At 0x1 the
		// remainder 0 becomes a padding '0', giving 1F0.
		boolean foundFirst = false;
		for (int k = 0; k < hexPowers.length; k++) {
			if (integer < hexPowers[k]) {
				if (foundFirst)
					buf.append((byte) '0');
				continue;
			}
			foundFirst = true;

			int digit = integer / hexPowers[k];
			buf.append(DIGITS[digit]);

			integer -= digit * hexPowers[k];
		}
	}
	
	/**
	 * Needs free bytes before start(): one per hex digit, plus one for a minus. 0x2A is written as
	 * 'A' and then '2' going backwards, so the sequence reads 2A.
	 */
	public static void prependHexInt(ByteSeq buf, int integer) {
		if (integer == 0) {
			final int start = buf.start() - 1;
			buf.setByteAt(start, (byte)'0');
			buf.setStart(start);
			return;
		}
		
		boolean negative = false;
		if (integer < 0) {
			negative = true;
			integer = -integer;
		}
		
		// Digits are written backwards in front of the current start
		final int start = buf.start();
        int pos = start;
        
        while (integer > 0) {
        	int val = (integer & 0xF);
            integer = integer >> 4;
                         
            buf.setByteAt(--pos, DIGITS[val]);           
        }
        
        if (negative) {
        	buf.setByteAt(--pos, MINUS);
        }
        
        buf.setStart(pos);
    }

	public static void writeDecimalInt(ByteSeq buf, int integer) {
		if (integer < 0) {
			buf.append(MINUS);
			// MIN_VALUE cannot be negated, so the leading 2 is written here. The remaining
			// 147483648 goes through the normal loop, giving -2147483648.
			if (integer == Integer.MIN_VALUE) {
				buf.append((byte) '2');
				integer = 147483648;
			} else {
				integer = -integer;
			}
		}

		if (integer < 10) {
			buf.append(DIGITS[integer]);
			return;
		}

		// For 305, powers down to 1000 are skipped and 3 is written at 100. At 10 a '0' is padded
		// because the remainder 5 is smaller, and 5 is written at 1.
		boolean foundFirst = false;
		for (int k = 0; k < decimalPowers.length; k++) {
			if (integer < decimalPowers[k]) {
				if (foundFirst)
					buf.append((byte) '0');
				continue;
			}
			foundFirst = true;

			int digit = integer / decimalPowers[k];
			buf.append(DIGITS[digit]);

			integer -= digit * decimalPowers[k];
		}
	}

	public static void writeDecimalLong(ByteSeq buf, long longNum) {
		if (longNum < 0) {
			buf.append(MINUS);
			// As in writeDecimalInt, the leading 9 is written here and the loop supplies
			// 223372036854775808.
			if (longNum == Long.MIN_VALUE) {
				buf.append((byte) '9');
				longNum = 223372036854775808L;
			} else {
				longNum = -longNum;
			}
		}

		if (longNum < 10) {
			buf.append(DIGITS[(int) longNum]);
			return;
		}

		boolean foundFirst = false;
		for (int k = 0; k < decimalPowersLong.length; k++) {
			if (longNum < decimalPowersLong[k]) {
				if (foundFirst)
					buf.append((byte) '0');
				continue;
			}
			foundFirst = true;

			long digit = longNum / decimalPowersLong[k];
			buf.append(DIGITS[(int) digit]);

			longNum -= digit * decimalPowersLong[k];
		}
	}

	public static ByteSeq longToBuffer(long l) {
		ByteBuilder buf = new ByteBuilder(16);
		writeDecimalLong(buf, l);
		return buf;
	}

	public static void writeNewLine(ByteSeq buf) {
		buf.append((byte) '\r');
		buf.append((byte) '\n');
	}

	static final byte SPACE = 32;
	static final byte MINUS = 45;

	/**
	 * Indexed by digit value 0 to 15; the decimal writers use only the first ten.
	 */
	static final byte[] DIGITS = {
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9' , 'A' , 'B' ,
		'C' , 'D' , 'E' , 'F' };

	private static int decimalPowers[] = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };
	private static int hexPowers[] = { 0x10000000, 0x1000000, 0x100000, 0x10000, 0x1000, 0x100, 0x10, 0x1 };
	private static final long decimalPowersLong[] = { 1000000000000000000L, 100000000000000000L, 10000000000000000L,
		1000000000000000L, 100000000000000L, 10000000000000L,
		1000000000000L, 100000000000L, 10000000000L,
		1000000000L, 100000000L, 10000000L, 1000000L, 100000L, 10000L, 1000L, 100L, 10L, 1L };

	/**
	 * Returns true when pattern begins with every byte of buf. A buf longer than pattern gives
	 * false, and an empty buf gives true.
	 */
	public static boolean startsWith(ByteSeq buf, ByteSeq pattern) {
		if (buf.length() > pattern.length())
			return false;

		int j = pattern.start();
		for (int i = buf.start(); i < buf.end(); i++) {
			if (buf.byteAt(i) != pattern.byteAt(j++))
				return false;
		}
		return true;
	}

	/**
	 * Text sequences use toString, and array-backed ones decode through CharsetHolder.charset.
	 * Others are copied byte by byte with the top bit cleared. An UnsupportedEncodingException is
	 * printed and falls back to toString.
	 */
	public static String decodeAscii(ByteSeq seq) {
		try {
			if (seq.isText()) {
				return seq.toString();
			}
			byte[] array = seq.array();
			if (array != null) {
				return new String(array, seq.start(), seq.length(), CharsetHolder.charset);
			}
			StringBuffer buffer = new StringBuffer(seq.length());
			int start = seq.start();
			for (int i = 0; i < seq.length(); i++) {
				char c = (char) (seq.byteAt(start) & (char) 0x7F);
				buffer.append(c);
				start++;
			}
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return seq.toString();
		}
	}
}
