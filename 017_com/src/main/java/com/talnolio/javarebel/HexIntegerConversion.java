/*
 * Supplies hex digits and the '#' prefix for IntegerConversion, which handles sign and padding.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Converts an integer to hexadecimal.
 * 
 */
public class HexIntegerConversion extends IntegerConversion {
	
	/** {@inheritDoc} */
	@Override
	protected String prefix() {
		return "0x";
	}

	/** {@inheritDoc} */
	@Override
	protected String formatLong(final long value) {
		// Negative 64-bit values print unsigned: -1 gives sixteen 'f's.
		return Long.toHexString(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String formatBigInteger(final BigInteger value) {
		return value.toString(16);
	}
}
