package com.talnolio.javarebel;

/**
 * Formats <tt>Double</tt> and <tt>Float</tt> arguments as hexadecimal floating point.
 *
 */
class DoubleConversion extends NumberConversion {

    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        // The flags are checked before the argument is fetched, so a bad flag fails even for a
        // null argument.
        formatter.checkFlagConflict();
        formatter.checkFlagNotAllowed('(');
        formatter.checkFlagNotAllowed(',');

        final Object arg = formatter.nextArgument();
        if (arg instanceof Double) {
            writeDouble(formatter, ((Double) arg).doubleValue());
        } else if (arg instanceof Float) {
            // A float widens exactly to double, so the same bit-level code serves both.
            writeDouble(formatter, ((Float) arg).floatValue());
        } else if (arg == null) {
            // A null argument prints "null", cropped by the precision.
            formatter.writeTruncated(String.valueOf(arg));
        } else {
            throw formatter.badConversion();
        }
    }

    /**
     * Writes the double to output, writing <tt>NaN</tt> and infinities as special cases.
     * 
     * @param formatter The formatter to write to.
     * @param value The double value.
     */
    private static void writeDouble(final Formatter formatter, final double value) {
        if (!isSpecialDouble(formatter, value)) {
            formatter.writePadded(hexFloatString(formatter, value));
        }
    }

    /**
     * Convert the {@code double} to a {@code "0x"}-prefixed hexadecimal string with a {@code 'p'} binary exponent.
     * 
     * @param formatter the formatter supplying flags and precision
     * @param value the {@code double} value
     * @return the string representation
     */
    private static String hexFloatString(final Formatter formatter, final double value) {
        StringBuffer buffer = new StringBuffer();
        // A negative long means the sign bit is set, so -0.0 also gets a '-'.
        long bits = Double.doubleToLongBits(value);
        if (bits < 0) {
            buffer.append('-');
        } else if (formatter.hasFlag('+')) {
            buffer.append('+');
        }

        int biasedExp = exponentBits(bits);
        final int precision = formatter.getPrecision();

        // Precision 0 to 12 rounds the value to that many hex digits, with 0 treated as 1.
        // Otherwise all 13 fraction digits are kept, without trailing zeros.
        if (value != 0D && precision >= 0 && precision <= 12) {
            // round with specified precision before extracting bits
            if (biasedExp == 0) {
                // denormal (=> normal)
                bits = Double.doubleToLongBits(value * 0x10000_0000_0000_0L); // 1L<<52
                biasedExp = exponentBits(bits) - 52;
            }

            // The fraction with its implicit 1 is reread as a tiny double with exponent field 1.
            // Dividing by 2^(52-4p) makes it subnormal, so the hardware rounds it to 4p fraction
            // bits. Multiplying restores the scale.
            double dv = Double.longBitsToDouble(significandBits(bits));
            dv = dv / (1L << 52 - 4 * Math.max(precision, 1))
                * (double) (1L << 52 - 4 * Math.max(precision, 1));

            bits = Double.doubleToLongBits(dv);
            // The exponent field is 1 unless rounding carried into 2, which adds one to the
            // exponent. For example, 0x1.fcp0 at precision 1 becomes "0x1.0p1".
            biasedExp += exponentBits(bits) - 1;
        }

        // Only zero, or an unrounded subnormal, keeps biasedExp 0 and the "0x0." form. Unrounded
        // subnormals print exponent -1022.
        buffer.append(biasedExp == 0 ? "0x0." : "0x1.");
        appendHexSignificand(buffer, bits, precision);

        return buffer.append('p')
            .append((value == 0) ? 0 : (biasedExp == 0) ? -1022 : biasedExp - 1023).toString();
    }

    private static int exponentBits(final long bits) {
        // The sign bit is dropped and the 11 exponent bits are kept.
        return (int) (bits << 1 >>> 53);
    }

    private static long significandBits(final long bits) {
        // This is the 52-bit fraction with the implicit leading bit 52 set.
        return (bits & 0x000f_ffff_ffff_ffffL)
            | 0x10_0000_0000_0000L; // 1L<<52
    }

    private static void appendHexSignificand(final StringBuffer buffer, final long bits,
                                             final int precision) {
        String hexSignif = Long.toHexString(significandBits(bits)); // leading '1' followed by 13 hex digits
        int pos = hexSignif.length();
        // Trailing zeros are trimmed, but one digit after the leading '1' is always kept. So 1.0
        // gives "0".
        while (pos > 2 && hexSignif.charAt(pos - 1) == '0') {
            pos--; // cut out extra unneeded '0'
        }
        buffer.append(hexSignif.substring(1, pos));

        // This pads with zeros up to the precision. With precision 4 and the digit "8", three
        // zeros are added, giving "8000".
        for (int j = pos; j <= precision; j++) {
            buffer.append('0'); // pad
        }
    }
}
