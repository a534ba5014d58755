/*
 * Supplies octal digits and the '#' prefix for IntegerConversion, which handles sign and padding.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Converts an integer to octal.
 * 
 */
public class OctalIntegerConversion extends IntegerConversion {
	
	/** {@inheritDoc} */
	@Override
	protected String prefix() {
		return "0";
	}

	/** {@inheritDoc} */
	@Override
	protected String formatLong(final long value) {
		// A byte -1 arrives here as 255 and prints 377.
		return Long.toOctalString(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String formatBigInteger(final BigInteger value) {
		return value.toString(8);
	}
}
