package com.talnolio.javarebel;

/**
 * Writes the string form of the argument, unless the formatter has already handled it.
 *
 */
public class StringConversion extends HashConversion {
    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        // When the formatter has already handled the specifier, no argument is fetched. Unlike the
        // other HashConversion subclasses, this one does not reject '#'.
        if (!formatter.isHandled()) {
            formatter.checkZeroPadNeedsWidth();
            formatter.writeTruncated(String.valueOf(formatter.nextArgument()));
        }
    }
}
