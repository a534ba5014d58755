package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

/**
 * URL encoding and decoding of byte arrays.
 */
public final class UrlEncoder {

  /**
   * Unencoded bytes are letters, digits, '-', '_', '.', '*' and space. Space is written as '+'.
   */
  private static BitSet safeChars = new BitSet(256);
  static {
    for (int i = 'a'; i <= 'z'; i++) safeChars.set(i);
    for (int i = 'A'; i <= 'Z'; i++) safeChars.set(i);
    for (int i = '0'; i <= '9'; i++) safeChars.set(i);

    safeChars.set('-');
    safeChars.set('_');
    safeChars.set('.');
    safeChars.set('*');
    safeChars.set(' ');
  }

  /**
   * Encodes byte[] matching with bitset.
   * 
   * @param safeChars bitset to match chars if null then safeChars are used
   * @param b byte[] data to encode if null returns null
   * @return byte[] encoded byte array
   */
  public static final byte[] encode(BitSet safeChars, byte[] b) {
    // Null input gives null, and an empty array gives an empty array.
    if (b == null) {
      return null;
    }
    if (safeChars == null) {
      safeChars = UrlEncoder.safeChars;
    }

    ByteArrayOutputStream ret = new ByteArrayOutputStream();

    for (int i = 0; i < b.length; i++) {
      // Bytes are signed. Adding 256 maps -1 to 255, so it can index the bitset and is written as
      // %FF.
      int c = b[i];
      if (c < 0) {
        c += 256;
      }
      if (safeChars.get(c)) {
        if (c == ' ') {
          c = '+';
        }
        ret.write(c);
      } else {
        ret.write('%');
        // The high nibble is written first, then the low one, as upper-case hex: byte 0x2F becomes
        // "%2F".
        char digit = Character.forDigit((c >> 4) & 0xf, 16);
        digit = Character.toUpperCase(digit);
        ret.write(digit);
        digit = Character.forDigit(c & 0xf, 16);
        digit = Character.toUpperCase(digit);
        ret.write(digit);
      }
    }

    return ret.toByteArray();
  }

  /**
   * Decodes url encoded byte[] represents original byte[].
   * 
   * @param b encoded byte[]
   * @return decoded byte[]
   * @exception CodecException thrown if bytes was encoded not properly
   */
  public static final byte[] decode(byte[] b) throws CodecException {
    if (b == null) {
      return null;
    }

    ByteArrayOutputStream ret = new ByteArrayOutputStream();

    for (int i = 0; i < b.length; i++) {
      byte c = b[i];
      if (c == '+') {
        ret.write(' ');
      } else if (c == '%') {
        // The next two bytes are the hex digits of the encoded byte
        try {
          // The two ++i steps consume both hex digits, so the loop resumes after them. A truncated
          // "%4" at the end runs past the array and is reported as CodecException.
          int digit1 = Character.digit((char) b[++i], 16);
          int digit2 = Character.digit((char) b[++i], 16);
          if (digit1 == -1 || digit2 == -1) {
            throw new CodecException("Invalid URL encoding"); //$NON-NLS-1$
          }

          // For example, "%2F" gives 2*16 + 15 = 47. Values above 127 keep their bit pattern as a
          // negative byte.
          c = (byte) ((digit1 << 4) + digit2);
          ret.write(c);
        } catch (ArrayIndexOutOfBoundsException e) {
          // Invalid number of characters after the "%" character
          throw new CodecException("Invalid URL encoding"); //$NON-NLS-1$
        }
      } else {
        // Other characters just go in...
        ret.write(c);
      }
    }

    return ret.toByteArray();
  }

}
