package com.talnolio.javarebel;

import java.text.DecimalFormatSymbols;

/**
 * Deals with any floating point or integer values.
 * 
 */
abstract class NumberConversion extends Conversion {

    /**
     * Appends the digits with the symbols' zero digit and, if requested, grouping separators every three digits.
     * 
     * @param formatter The buffer to append to.
     * @param value The digits to write.
     * @param grouping True if grouping digits are required, false otherwise.
     * @param symbols The symbols to use for formatting.
     */
    protected static void appendGrouped(final StringBuffer formatter, final String value, final boolean grouping, final DecimalFormatSymbols symbols) {
        for (int i = 0; i < value.length(); ++i) {
            // Separators are placed by counting from the right, so "1234567" becomes "1,234,567".
            if (grouping && i > 0 && (value.length() - i) % 3 == 0) {
                formatter.append(symbols.getGroupingSeparator());
            }
            // Each character is shifted by zeroDigit - '0', so value must hold only ASCII digits.
            formatter.append((char) ((symbols.getZeroDigit() - '0') + value.charAt(i)));
        }
    }

    /**
     * Potentially writes a special double value.
     * 
     * @param formatter The formatter to write to.
     * @param value The double value of interest.
     * @return True if this was a special double value, false otherwise.
     */
    protected static boolean isSpecialDouble(final Formatter formatter, final double value) {
        if (Double.isNaN(value)) {
            // NaN never takes a sign or parentheses.
            formatter.writePadded("NaN");
            return true;
        } else if (value == Double.POSITIVE_INFINITY) {
            formatter.writePadded(formatter.hasFlag('+') ? "+Infinity" : "Infinity");
            return true;
        } else if (value == Double.NEGATIVE_INFINITY) {
            formatter.writePadded(formatter.hasFlag('(') ? "(Infinity)" : "-Infinity");
            return true;
        }
        return false;
    }

    /**
     * Determines the correct prefix and writes the correct padding based on the passed in parameters.
     * 
     * @param isNegative <tt>True</tt> if the value is negative, <tt>false</tt> otherwise.
     * @param prefix The prefix mark, or <tt>null</tt>, useful for radixes.
     * @param inputBuffer The digits to write.
     * @param symbols The symbols to use.
     */
    protected static void writeSignedNumber(final Formatter formatter, final boolean isNegative, final String prefix, final StringBuffer inputBuffer, final DecimalFormatSymbols symbols) {
        // The output order is sign, radix prefix, zero padding, then digits. With width 8 and the
        // flags '#' and '0', hex "ff" becomes "0x0000ff".
        final StringBuffer prefixBuffer = new StringBuffer();
        if (isNegative) {
            if (formatter.hasFlag('(')) {
                prefixBuffer.append('(');
                // The closing parenthesis goes with the digits, so it counts toward the width.
                inputBuffer.append(')');
            } else {
                prefixBuffer.append('-');
            }
        } else if (formatter.hasFlag('+')) {
            prefixBuffer.append('+');
        } else if (formatter.hasFlag(' ')) {
            prefixBuffer.append(' ');
        }
        if (prefix != null) {
            prefixBuffer.append(prefix);
        }
        if (formatter.hasFlag('0')) {
            // A result of zero or less, including width -1, writes no zeros.
            int toWrite = formatter.getWidth() - prefixBuffer.length() - inputBuffer.length();
            for (int i = 0; i < toWrite; ++i) {
                prefixBuffer.append(symbols.getZeroDigit());
            }
        }
        // writePadded adds spaces only if the text is still shorter than the width.
        formatter.writePadded(prefixBuffer.append(inputBuffer).toString());
    }
}
