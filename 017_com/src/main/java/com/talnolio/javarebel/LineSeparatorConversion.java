package com.talnolio.javarebel;

/**
 * Handles <tt>%n</tt>, which writes the line separator reported by the Java runtime.
 */
class LineSeparatorConversion extends Conversion {

    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        // Width and precision are rejected, but flags are not checked. The output goes straight to
        // append, with no padding or case change.
        formatter.checkNoWidth();
        formatter.checkNoPrecision();
        formatter.append(System.getProperty("line.separator"));
    }

}
