package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Base for integer conversions in a given radix. Negative primitive values are written as unsigned values of their own bit
 * length; <tt>BigInteger</tt> values are written with a sign.
 * 
 */
abstract class IntegerConversion extends NumberConversion {
	
	/** {@inheritDoc} */
	@Override
	public void apply(final Formatter formatter) {
		// These checks run before the argument is fetched, so a bad specifier fails even for a
		// null argument.
		formatter.checkZeroPadNeedsWidth();
		formatter.checkNoPrecision();
		formatter.checkFlagNotAllowed(',');
		formatter.checkFlagConflict();

		final Object arg = formatter.nextArgument();
		if (arg instanceof Byte) {
			// The bit length lets writeLong turn a negative value into its unsigned form at the
			// argument's own size.
			writeLong(formatter, ((Byte) arg).byteValue(), 8);
		} else if (arg instanceof Short) {
			writeLong(formatter, ((Short) arg).shortValue(), 16);
		} else if (arg instanceof Integer) {
			writeLong(formatter, ((Integer) arg).intValue(), 32);
		} else if (arg instanceof Long) {
			writeLong(formatter, ((Long) arg).longValue(), 64);
		} else if (arg instanceof BigInteger) {
			writeBigInteger(formatter, (BigInteger) arg);
		} else if (arg == null) {
			// A null argument prints "null" with padding. It has no sign or prefix.
			formatter.writePadded(String.valueOf(arg));
		} else {
			throw formatter.badConversion();
		}
	}

	/** @return The prefix to use when the '#' flag is set. */
	protected abstract String prefix();

	/**
	 * Returns a string representation of the <tt>long</tt> with the correct radix.
	 * 
	 * @param value The <tt>long</tt> value to stringify.
	 * @return The string representation.
	 */
	protected abstract String formatLong(long value);

	/**
	 * Returns a string representation of a <tt>BigInteger</tt> with the correct radix.
	 * 
	 * @param value The <tt>BigInteger</tt> to stringify.
	 * @return The string representation.
	 */
	protected abstract String formatBigInteger(BigInteger value);

	/**
	 * Writes a primitive integer value as unsigned, adding <tt>2^bitLength</tt> to negative values shorter than 64 bits.
	 * 
	 * @param value The long to write.
	 * @param bitLength the length of the original primitive integer type in bits.
	 */
	private void writeLong(final Formatter formatter, final long value, final int bitLength) {
		// Primitive values are written unsigned, so sign-related flags are rejected. BigInteger
		// values accept these flags.
		formatter.checkFlagNotAllowed('(');
		formatter.checkFlagNotAllowed(' ');
		formatter.checkFlagNotAllowed('+');

		// Adding 2^bitLength to a negative value makes it unsigned. A byte of -1 becomes 255,
		// which prints as "ff" or "377". A negative long goes to Long.toHexString or
		// toOctalString, which print its two's-complement bits.
		writeSigned(formatter, false, formatLong(value < 0 && bitLength != 64 ? value + (1L << bitLength) : value));
	}

	/**
	 * Writes a BigInteger to the current format output.
	 * 
	 * @param formatter The formatter to write to.
	 * @param arg The BigInteger to write.
	 */
	private void writeBigInteger(final Formatter formatter, final BigInteger arg) {
		// The digits come from the absolute value, and the sign is passed separately. So a
		// BigInteger of -255 in hex prints as "-ff", or as "(ff)" with '('.
		writeSigned(formatter, arg.signum() < 0, formatBigInteger(arg.abs()));
	}

	/**
	 * Writes the stringified value with sign, optional prefix and padding as the flags require.
	 * 
	 * @param negative <tt>True</tt> if the value is negative, <tt>false</tt> if zero or positive.
	 * @param formatted The stringified value.
	 */
	private void writeSigned(final Formatter formatter, final boolean negative, final String formatted) {
		// The US symbols are always used, so zero padding uses the ASCII digit '0' whatever the
		// locale.
		writeSignedNumber(formatter, negative, formatter.hasFlag('#') ? prefix() : null, new StringBuffer(formatted), formatter.getSymbols(false));
	}
}
