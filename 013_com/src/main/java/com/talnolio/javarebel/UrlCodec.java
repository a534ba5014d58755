package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

/**
 * URL Codec.
 */
public class UrlCodec {

    // the default character encoding
    protected String encoding = "UTF-8";

    /**
     * Escape character that introduces an encoded octet.
     */
    protected static byte escapeChar = '%';

    /**
     * BitSet of www-form-url safe characters.
     */
    protected static final BitSet safeChars = new BitSet(256);
    static {
        // Lowercase, uppercase and digits map to themselves; the BitSet is indexed by unsigned
        // byte value 0..255.
        for (int i = 'a'; i <= 'z'; i++) {
            safeChars.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            safeChars.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            safeChars.set(i);
        }
        //special chars
        safeChars.set('-');
        safeChars.set('_');
        safeChars.set('.');
        safeChars.set('*');
        // Space counts as safe only so encode can write it as '+'. With a caller-supplied BitSet
        // that lacks space, it becomes "%20".
        safeChars.set(' ');
    }

    /**
     * Encodes a byte array into a safe URL representation.
     * @param safe the BitSet of safe characters to be passed through
     *             without any conding into octets. May be null in that case,
     *             <code>UrlCodec#safeChars</code> will be used.
     * @param bytes array of bytes to convert to URl-safe chars
     * @return array of URL-safe chars or <code>null</code> in case input
     *         <tt>bytes</tt> was <code>null</code>
     */
    public static final byte[] encode(BitSet safe, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (safe == null) {
            safe = safeChars;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed. Adding 256 maps -1 to 255 so the BitSet lookup and the hex
            // digits use the unsigned value.
            int b = bytes[i];
            if (b < 0) {
                b = 256 + b;
            }
            if (safe.get(b)) {
                if(b == ' '){
                    b = '+';
                }
                buffer.write(b);
            } else {
                buffer.write('%');
                // The high nibble comes first and is uppercase, for example 0xC3 gives "%C3".
                char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                buffer.write(hex1);
                buffer.write(hex2);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes URL-safe (see <code>encode</code>) array of bytes.
     * @param bytes array of URL-safe chars
     * @return array of decoded bytes
     * @throws CodecException - Invalid URL encoding
     */
    public static final byte[] decode(byte[] bytes) throws CodecException {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes other than '+' and '%' are copied unchanged. write keeps the low 8 bits, so
            // negative bytes round-trip.
            int b = bytes[i];
            if (b == '+') {
                buffer.write(' ');
            } else if (b == '%') {
                // A trailing '%' with fewer than two bytes after it reads past the array. That
                // index error is reported as CodecException.
                try {
                    i++;
                    int u = Character.digit((char)bytes[i], 16);
                    i++;
                    int l = Character.digit((char)bytes[i], 16);
                    if (u == -1 || l == -1) {
                        throw new CodecException("Invalid URL encoding");
                    }
                    // Lowercase hex is accepted too, for example "%4a" gives 4*16+10 = 74.
                    buffer.write((char)((u << 4) + l));
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new CodecException("Invalid URL encoding");
                }
            } else {
                buffer.write(b);
            }
        }
        return buffer.toByteArray();
    }
}
