package com.talnolio.javarebel;

/**
 * Formats the argument of one format specifier. {@link #lookup(String)} gives the conversion for a
 * conversion type; the case of a letter only selects upper case output.
 */
abstract class Conversion {

    /**
     * Formats the current specifier of the formatter, fetching its argument when it has one.
     *
     * @param formatter The object to get arguments from and print to.
     */
    public abstract void apply(Formatter formatter);

    /**
     * @param conversionType The conversion type of a specifier, e.g. "s" or "X".
     * @return The conversion, or null for a type that has none.
     */
    static Conversion lookup(final String conversionType) {
        if (conversionType.length() != 1) {
            return null;
        }
        switch (conversionType.charAt(0)) {
            case 'b':
            case 'B':
                return new BooleanConversion();
            case 'h':
            case 'H':
                return new HashCodeConversion();
            case 's':
            case 'S':
                return new StringConversion();
            case 'x':
            case 'X':
                return new HexIntegerConversion();
            case 'o':
                return new OctalIntegerConversion();
            case 'a':
            case 'A':
                return new DoubleConversion();
            case 'n':
                return new LineSeparatorConversion();
            case '%':
                return new PercentConversion();
            default:
                return null;
        }
    }
}
