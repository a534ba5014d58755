package com.talnolio.javarebel;

/**
 * Does conversion for <b><tt>%b</tt></b> format specifiers. A boolean argument is printed as is, <b><tt>null</tt></b> is printed
 * as <b>false</b> and any other object as <b>true</b>.
 *
 */
public class BooleanConversion extends HashConversion {

    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        final Object zVal = formatter.nextArgument();
        // A Boolean argument is passed unchanged. null gives false, and any other object gives
        // true.
        writeHashed(formatter, zVal instanceof Boolean ? zVal : Boolean.valueOf(zVal != null));
    }

}
