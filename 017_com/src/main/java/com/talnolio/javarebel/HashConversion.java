package com.talnolio.javarebel;

/**
 * Base for conversions that write the string form of a value and reject the '#' flag.
 */
abstract class HashConversion extends Conversion {

    /**
     * Rejects the '#' flag, checks the width requirements and writes the string form of the value.
     *
     * @param formatter The object to get arguments from and print to.
     * @param zVal The value to format.
     */
    protected void writeHashed(final Formatter formatter, final Object zVal) {
        // All subclasses reject '#'. A '-' or '0' flag must come with a width.
        formatter.checkFlagNotAllowed('#');
        formatter.checkZeroPadNeedsWidth();
        // String.valueOf writes "null" for a null value. The precision crops the text.
        formatter.writeTruncated(String.valueOf(zVal));
    }

}
