package com.talnolio.javarebel;

/**
 * Writes the hash code of the argument in hexadecimal, or <tt>null</tt> for a <tt>null</tt> argument.
 *
 */
public class HashCodeConversion extends HashConversion {

    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        final Object zVal = formatter.nextArgument();
        // The hash code is written in hex, so 255 gives "ff". A null argument stays null and
        // prints as "null".
        writeHashed(formatter, zVal == null ? null : Integer.toHexString(zVal.hashCode()));
    }

}
