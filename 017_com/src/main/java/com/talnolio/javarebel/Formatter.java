package com.talnolio.javarebel;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.FormatFlagsConversionMismatchException;
import java.util.IllegalFormatConversionException;
import java.util.IllegalFormatFlagsException;
import java.util.IllegalFormatPrecisionException;
import java.util.IllegalFormatWidthException;
import java.util.MissingFormatArgumentException;
import java.util.MissingFormatWidthException;
import java.util.UnknownFormatConversionException;

/**
 * Parses a Java-style format string. The {@link #format(String, Object[])} method walks the format string, writes the literal
 * text between specifiers and hands each specifier to the matching {@link Conversion}.
 * 
 * 
 * <b>Specifier Syntax:</b>
 * 
 * <pre>
 *  specifier ::=
 *      % argumentIndex$ flags width . precision conversion_character
 *  
 *  Where:
 *  
 *      argumentIndex ::= digits of a 1-based index into the supplied argument array.
 *      flags ::= any of (in any order):
 *                    -  left-justify the value within the specified width.
 *                    #  alternate form (prefix hex with 0x, octal with 0).
 *                    +  prefix the result with a sign (+ or -).
 *                    (space)  prefix the result with a space if it's unsigned.
 *                    0  pad the value to the specified width with zeros.
 *                    ,  use local-specific digit-grouping separators
 *                    (  enclose negative results in parentheses.
 *                    &lt;  reuse the argument of the previous specifier.
 *      width ::= total width for output value.
 *      precision ::= for floating point types, number of digits after the decimal point.
 *      conversion_character ::= one character, or two if the first one is 't' or 'T'.
 * </pre>
 */
public abstract class Formatter {

    /** The decimal symbols used for US locale. */
    private static final DecimalFormatSymbols US_SYMBOLS = new DecimalFormatSymbols(Locale.US);

    /** The locale of the formatter. */
    private Locale locale;
    /** The lazily instantiated decimal symbols. */
    private DecimalFormatSymbols symbols;

    /** The arguments used for formatting. */
    private Object[] args;

    /** The 1-based index of the argument of the current specifier. */
    private int argIndex;
    /** The index to the last fetched argument. */
    private int lastArgIndex;
    /** Flag indicating whether the next argument has been fetched yet or not. */
    private boolean argFetched;

    /** The text of the current specifier, used in error messages. */
    private String specifier;
    /** The index to a data argument. */
    private int explicitIndex;
    /** A string containing flag characters. Ex: minus, hash, plus, spaceChar, zero, comma, openParen, lessThan. */
    private String flags;
    /** The width to print output in. */
    private int width;
    /** The precision to apply when printing floating point values. */
    private int precision;
    /** The code letter of the format specifier. Ex: "%d" -> "d", "%10.4f" -> "f", "%x" -> "x", "%b" -> "b". */
    private String conversionType;

    /** The format string used during evaluation. */
    private String format;
    /** The positional index of evaluation, with respect to format. */
    private int position;

    /**
     * Constructs a {@link Formatter} object using the specified locale.
     * 
     * @param loc The desired locale, <tt>null</tt> to use the US symbols.
     */
    protected Formatter(final Locale loc) {
        // A null locale is allowed. getSymbols then always returns the shared US symbols.
        locale = loc;
    }

    /**
     * Receives single characters, such as the spaces written by padLeft.
     */
    public abstract void appendChar(char c);

    public abstract void append(String s);

    /**
     * Receives the literal text of cs from position up to newPosition, end exclusive, as format
     * uses it for the text between specifiers.
     */
    public abstract void appendRange(String cs, int position, int newPosition);

    /**
     * When this returns true, StringConversion writes nothing and does not fetch an argument, so
     * the implicit argument counter does not advance.
     */
    public abstract boolean isHandled();

    /**
     * Formats the specified data objects using the format string.
     * 
     * @param fmt Format string.
     * @param fmtArgs Variable number of data arguments.
     */
    public void format(final String fmt, final Object[] fmtArgs) {
        // These fields are reset on every call, so one instance can format several strings in turn
        // but not two at once.
        format = fmt;
        args = fmtArgs;
        argIndex = 0;
        lastArgIndex = 0;
        position = 0;

        int specifierStart;
        // Each pass leaves position just past the parsed specifier, so "%%" uses both characters
        // and the search resumes after them.
        while ((specifierStart = fmt.indexOf('%', position)) >= 0) {
            appendRange(fmt, position, specifierStart);
            parseSpecifier(specifierStart);
            // This is cleared before the conversion runs, so the conversion's first nextArgument
            // call selects a fresh argument for this specifier.
            argFetched = false;
            // This is taken after parsing because position now marks the end of the specifier.
            // Error messages use it.
            specifier = fmt.substring(specifierStart, position);

            final Conversion converter = Conversion.lookup(conversionType);
            if (converter == null) {
                throw new UnknownFormatConversionException(conversionType);
            }
            converter.apply(this);
        }
        // This writes the trailing literal text. A format string with no '%' is written whole
        // here.
        appendRange(fmt, position, fmt.length());
    }

    /**
     * Parses out the different parts of the format specifier.
     * 
     * @param specifierStart Index to the beginning of the specifier.
     */
    private void parseSpecifier(final int specifierStart) {
        // Parsing starts after the '%' itself.
        position = specifierStart + 1;
        // Any read past the end of the format, such as in "abc%" or "%5", raises
        // IndexOutOfBoundsException. It is reported as an unknown conversion that includes the
        // rest of the format. Integer.valueOf's NumberFormatException is not an
        // IndexOutOfBoundsException and is not converted here.
        try {
            parseArgIndex();
            parseFlags();
            parseWidth();
            parsePrecision();
            parseConversion();
        } catch (final IndexOutOfBoundsException ignored) {
            throw new UnknownFormatConversionException(format.substring(specifierStart));
        }
    }

    /**
     * Determines if an argument index exists. If so, parses the integer value and sets {@link #explicitIndex} to it. Otherwise, sets
     * {@link #explicitIndex} to <tt>-1</tt>.
     */
    private void parseArgIndex() {
        // Digits count as an argument index only when a '$' follows them. In "%05d" the digits are
        // left in place, and '0' is then read as a flag and 5 as the width. "%0$d" gives index 0,
        // which selectArgument rejects.
        final int numberEnd = skipDigits(format, position);
        if (numberEnd > position && format.charAt(numberEnd) == '$') {
            explicitIndex = parseInt(format, position, numberEnd).intValue();
            position = numberEnd + 1;
        } else {
            explicitIndex = -1;
        }
    }

    /**
     * Parses out any flags, and sets the <tt>flags</tt> field.
     */
    private void parseFlags() {
        // Flags may come in any order and may repeat. hasFlag only tests whether a flag is
        // present. Because '0' is a flag, "%010d" gives flags "0" and width 10.
        final int flagsEnd = skipFlagChars(format, position);
        if (flagsEnd > position) {
            flags = format.substring(position, flagsEnd);
            position = flagsEnd;
        } else {
            flags = "";
        }
    }

    /**
     * Parses out the width, and sets the <tt>width</tt> field, or <tt>-1</tt> if there is none.
     */
    private void parseWidth() {
        final int widthEnd = skipDigits(format, position);
        if (widthEnd > position) {
            // The width is always positive or -1, because a leading '0' was already taken as a
            // flag.
            width = parseInt(format, position, widthEnd).intValue();
            position = widthEnd;
        } else {
            width = -1;
        }
    }

    /**
     * Parses out the precision and sets the <tt>precision</tt> field. If the dot is not there, then the precision is
     * <tt>-1</tt>. If the dot is there, but no precision, this results in an {@link IndexOutOfBoundsException}.
     */
    private void parsePrecision() {
        // A dot must be followed by at least one digit. "%.f" throws so that parseSpecifier
        // reports it.
        if (format.charAt(position) == '.') {
            ++position;
            final int precisionEnd = skipDigits(format, position);
            if (precisionEnd <= position) {
                throw new IndexOutOfBoundsException();
            }
            precision = parseInt(format, position, precisionEnd).intValue();
            position = precisionEnd;
        } else {
            precision = -1;
        }
    }

    /**
     * Parses the format specifier's conversion type. This is either one character, or two when the first one is 't' or 'T'.
     */
    private void parseConversion() {
        final char c = format.charAt(position);
        // Date conversions take one more character, so "%tY" gives "tY". A trailing "%t" reads
        // past the end and is reported as unknown.
        final int end = c == 't' || c == 'T' ? position + 2 : position + 1;
        conversionType = format.substring(position, end);
        position = end;
    }

    /**
     * Greedily reads for as long as there are digits. Starting at position 0 of <tt>1358nometer</tt>, this method would stop at
     * index 4, just past the last digit.
     * 
     * @param s String to search.
     * @param start Index to start from.
     * @return The position just beyond the last digit.
     */
    private static int skipDigits(final String s, int start) {
        // The loop stops at the first non-digit. If the string ends, charAt throws instead, and
        // parseSpecifier handles that.
        char c = s.charAt(start);
        while (c >= '0' && c <= '9') {
            ++start;
            c = s.charAt(start);
        }
        return start;
    }

    /**
     * Greedily reads flag characters for as long as there are flags.
     * 
     * @param s String to search.
     * @param start Index to start from.
     * @return The position just beyond the last flag character.
     */
    private static int skipFlagChars(final String s, int start) {
        char c = s.charAt(start);
        // This stops at the first non-flag character or throws at the end of the string, in the
        // same way as skipDigits.
        while (c == '-' || c == '#' || c == '+' || c == ' ' || c == '0' || c == ',' || c == '(' || c == '<') {
            ++start;
            c = s.charAt(start);
        }
        return start;
    }

    /**
     * Parses an integer.
     * 
     * @param s String to parse.
     * @param begin Starting index.
     * @param end Ending index.
     * @return A new <tt>Integer</tt> instance.
     */
    private static Integer parseInt(final String s, final int begin, final int end) {
        // Integer.valueOf throws NumberFormatException for a digit run beyond int range.
        return Integer.valueOf(s.substring(begin, end));
    }

    /**
     * Returns the conversion character of this format specifier - the first character in the conversion type.
     * 
     * @return The converter character.
     */
    private char conversionChar() {
        // After a successful parse, conversionType holds at least one character.
        return conversionType.charAt(0);
    }

    /**
     * Returns the width of the current format string.
     * 
     * @return The width, <tt>-1</tt> if unset.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the precision of the current format string.
     * 
     * @return The precision
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Returns the precision, or <tt>6</tt> if it is unset.
     * 
     * @return the precision
     */
    public int precisionOrDefault() {
        return precision >= 0 ? precision : 6;
    }

    /**
     * Returns the locale being used by this formatter.
     * 
     * @return The locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the decimal format symbols for this formatter, using private field for caching.
     * 
     * @param localize <tt>true</tt> to use this formatter's locale symbols, <tt>false</tt> to use <tt>US_SYMBOLS</tt>.
     * @return The symbols.
     */
    public DecimalFormatSymbols getSymbols(final boolean localize) {
        // Only the locale symbols are cached per instance. The US symbols are one shared static
        // used for the non-localized case and for a null locale.
        if (localize && locale != null) {
            if (symbols == null) {
                symbols = new DecimalFormatSymbols(locale);
            }
            return symbols;
        }

        return US_SYMBOLS;
    }

    /**
     * Returns a fresh instance of <tt>IllegalFormatConversionException</tt> for the current spec.
     * 
     * @return The exception instance.
     */
    public IllegalFormatConversionException badConversion() {
        // This calls nextArgument, so it reports the runtime class of the argument this specifier
        // selects.
        return new IllegalFormatConversionException(conversionChar(), nextArgument().getClass());
    }

    /**
     * Returns true if the first character in this specifier's conversion string is an upper case letter.
     * 
     * @return Whether or not the response should be upper case.
     */
    public boolean isUpperCaseConversion() {
        // Only the first character is tested, so "%S", "%X" and "%Tx" all count as upper case.
        return Character.isUpperCase(conversionChar());
    }

    /**
     * Returns a boolean value indicating whether or not the current formatter has the specified flag.
     * 
     * @param flag Flag to check for inclusion.
     * @return <tt>true</tt>, if the argument is in the <tt>flags</tt> string.
     */
    public boolean hasFlag(final char flag) {
        return flags.indexOf(flag) >= 0;
    }

    /**
     * Returns the argument needed for formatting. Only selects the argument once per specifier, no matter how many times this
     * method is called.
     * 
     * @return The object argument.
     */
    public Object nextArgument() {
        // Repeated calls within one specifier return the same argument. format clears argFetched
        // before each specifier.
        if (!argFetched) {
            selectArgument();
            argFetched = true;
        }
        // argIndex is 1-based.
        return args[argIndex - 1];
    }

    /**
     * Sets the index of the argument for this iteration. Arrays are zero based, formats are one based (i.e. <tt>%1$</tt> is first
     * member of array).
     */
    private void selectArgument() {
        // '<' keeps argIndex from the previous specifier. Neither '<' nor an explicit index
        // advances lastArgIndex, so "%2$s %s" uses arguments 2 and then 1.
        if (flags.indexOf('<') < 0) {
            argIndex = explicitIndex != -1 ? explicitIndex : ++lastArgIndex;
        }
        // watch out for argIndex 0
        if (args == null || argIndex == 0 || argIndex > args.length) {
            // Index 0 comes from '<' on the first specifier or from an explicit "0$".
            throw new MissingFormatArgumentException(specifier);
        }
    }

    /**
     * Prints the object with cropping precision and width padding as dictated by this specifier. The precision cropping takes
     * place before the width padding.
     * 
     * @param response The response to print.
     */
    public void writeTruncated(final String response) {
        // Cropping happens before padding. For example, precision 3 and width 5 turn "abcdef" into
        // "  abc".
        writePadded((precision != -1) && (precision < response.length()) ? response.substring(0, precision) : response);
    }

    /**
     * Prints the object padded with spaces to the width, on the right if the '-' flag is set and on the left otherwise.
     * 
     * @param response The previous response being printed.
     */
    public void writePadded(final String response) {
        // '-' puts the padding after the text. padLeft writes the same spaces in either position.
        if (hasFlag('-')) {
            writeCased(response);
            padLeft(response);
        } else {
            padLeft(response);
            writeCased(response);
        }
    }

    /**
     * Writes the spaces needed to fill the width.
     * 
     * @param str The String to pad. Assumed not <tt>null</tt>.
     */
    private void padLeft(final String str) {
        // A width of -1, or one no larger than the text, writes nothing. The text is never cut
        // here.
        for (int i = width - str.length(); i > 0; --i) {
            appendChar(' ');
        }
    }

    /**
     * Prints a string in the correct case.
     * 
     * @param response The response being printed.
     */
    private void writeCased(final String response) {
        // Only the text is upper-cased, using the default locale. The padding spaces are written
        // separately.
        if (isUpperCaseConversion()) {
            append(response.toUpperCase());
        } else {
            append(response);
        }
    }

    /**
     * Throws a <tt>FormatFlagsConversionMismatchException</tt> if the given flag, which the conversion doesn't allow, is set.
     */
    public void checkFlagNotAllowed(final char tried) {
        if (hasFlag(tried)) {
            throw new FormatFlagsConversionMismatchException(flags, conversionChar());
        }
    }

    /**
     * Checks to make sure that the precision is unset (<tt>-1</tt>), and throws a <tt>IllegalFormatPrecisionException</tt> if not.
     */
    public void checkNoPrecision() {
        if (precision != -1) {
            throw new IllegalFormatPrecisionException(precision);
        }
    }

    /**
     * Checks to make sure that the width is unset (<tt>-1</tt>), and throws a <tt>IllegalFormatWidthException</tt> if not.
     */
    public void checkNoWidth() {
        if (width != -1) {
            throw new IllegalFormatWidthException(width);
        }
    }

    /**
     * Checks to see if left justification or zero padding was asked for without supplying a width.
     */
    public void checkZeroPadNeedsWidth() {
        if ((hasFlag('-') || hasFlag('0')) && width == -1) {
            throw new MissingFormatWidthException(specifier);
        }
    }

    /**
     * Checks for mutually exclusive flags. Throws a <tt>IllegalFormatFlagsException</tt> if the parser is in an illegal state, such as
     * plus flag mixed with space flag.
     */
    public void checkFlagConflict() {
        // '+' conflicts with ' ', and '-' conflicts with '0'.
        if (hasFlag('+') && hasFlag(' ') || hasFlag('-') && hasFlag('0')) {
            throw new IllegalFormatFlagsException(flags);
        }
    }

}
