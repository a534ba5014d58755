package com.talnolio.javarebel;

/**
 * Handles <tt>%%</tt>, which writes a literal percent sign and allows no precision.
 */
class PercentConversion extends Conversion {

    /** {@inheritDoc} */
    @Override
    public void apply(final Formatter formatter) {
        formatter.checkNoPrecision();
        formatter.checkZeroPadNeedsWidth();
        // This bypasses writePadded, so a width is accepted but changes nothing.
        formatter.append("%");
    }

}
