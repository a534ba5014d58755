/*
 * Converts between raw bytes and the standard Base64 alphabet (A-Z, a-z, 0-9, '+', '/') with '='
 * padding, using two lookup tables filled once in the static initializer. encode turns every 3
 * input bytes into 4 characters and pads a final 1- or 2-byte remainder. decode first drops every
 * byte outside the alphabet except '=', then turns every 4 characters back into up to 3 bytes.
 * Both methods are static and share only the read-only tables.
 */
package com.talnolio.javarebel;

/**
 * Utility class for encoding/decoding base64.
 */
public final class Base64 {

  private static byte[] LINE_BREAK_BYTES = "\r\n".getBytes();

  // lookup tables
  private static byte[] DECODE_TABLE = new byte[255];
  private static byte[] ENCODE_TABLE = new byte[64];

  static {
    int index;

    // Every slot starts at -1 so decode can recognise bytes outside the alphabet; the table has
    // 255 entries, covering byte values 0 to 254.
    for (index = 0; index < 255; index++)
      DECODE_TABLE[index] = (byte) -1;
    int i = 26;
    // Post-decrement runs i from 25 down to 0, so for example 'C' ('A' + 2) maps to 2.
    while (i-- > 0)
      DECODE_TABLE[i + 'A'] = (byte) i; // A-Z = 0-25
    i = 26;
    while (i-- > 0)
      DECODE_TABLE[i + 'a'] = (byte) (i + 26); // a-z = 26-51
    i = 10;
    while (i-- > 0)
      DECODE_TABLE[i + '0'] = (byte) (i + 52); // 0-9 = 52-61
    DECODE_TABLE['+'] = (byte) 62;
    DECODE_TABLE['/'] = (byte) 63;

    for (index = 0; index <= 25; index++)
      ENCODE_TABLE[index] = (byte) ('A' + index);
    int i1 = 0;
    for (index = 26; index <= 51; index++, i1++)
      ENCODE_TABLE[index] = (byte) ('a' + i1);
    int i2 = 0;
    for (index = 52; index <= 61; index++, i2++)
      ENCODE_TABLE[index] = (byte) ('0' + i2);
    ENCODE_TABLE[62] = (byte) '+';
    ENCODE_TABLE[63] = (byte) '/';
  }

  public static byte[] encode(byte[] data) {
    int i, index;

    // The input length in bits is split into whole 24-bit groups and a remainder of 0, 8 or 16
    // bits; 5 bytes give 40 bits, one full group and len 16.
    int dataBits = data.length << 3;
    int len = (dataBits % 24);
    int dataLength = (dataBits / 24);
    byte encodedData[] = null;

    // A partial group still yields 4 output characters, so 5 bytes need (1 + 1) * 4 = 8
    // characters.
    if (len != 0) {
      encodedData = new byte[(dataLength + 1) << 2];
    }
    else {
      encodedData = new byte[dataLength << 2];
    }

    byte k, l, b1, b2, b3;

    index = 0;
    i = 0;
    int encodedIndex = 0;
    int dataIndex = 0;

    for (i = 0; i < dataLength; i++) {
      dataIndex = i * 3;

      b1 = data[dataIndex];
      b2 = data[dataIndex + 1];
      b3 = data[dataIndex + 2];

      // l keeps the low four bits of the second byte and k the low two bits of the first; they
      // become the upper bits of the third and second output characters.
      l = (byte) (b2 & 0x0f);
      k = (byte) (b1 & 0x03);

      // Shifting a negative byte sign-extends, so when the top bit is set the XOR clears the
      // copied bits: 0x80 is -128, -128 >> 2 is 0xFFFFFFE0, XOR 0xc0 leaves low byte 0x20, the
      // same as an unsigned shift.
      byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2)
          : (byte) ((b1) >> 2 ^ 0xc0);
      byte val2 = ((b2 & 0x80) == 0) ? (byte) (b2 >> 4)
          : (byte) ((b2) >> 4 ^ 0xf0);
      byte val3 = ((b3 & 0x80) == 0) ? (byte) (b3 >> 6)
          : (byte) ((b3) >> 6 ^ 0xfc);

      // index and encodedIndex leapfrog, each write advancing by one, so after the four writes
      // index has moved on by exactly 4.
      encodedIndex = index + 1;
      encodedData[index] = ENCODE_TABLE[val1];

      index = encodedIndex + 1;
      encodedData[encodedIndex] = ENCODE_TABLE[val2 | (k << 4)];

      encodedIndex = index + 1;
      encodedData[index] = ENCODE_TABLE[(l << 2) | val3];

      index = encodedIndex + 1;
      encodedData[encodedIndex] = ENCODE_TABLE[b3 & 0x3f];
    }

    // offset of the remaining bytes
    i = i * 3;

    // One leftover byte yields two characters, the second holding only its low two bits shifted
    // up, followed by two '='.
    if (len == 8) {
      b1 = data[i];
      k = (byte) (b1 & 0x03);

      byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2)
          : (byte) ((b1) >> 2 ^ 0xc0);

      encodedIndex = index + 1;
      encodedData[index] = ENCODE_TABLE[val1];

      index = encodedIndex;
      encodedData[encodedIndex] = ENCODE_TABLE[k << 4];

      index = index + 1;
      encodedData[index] = (byte) '=';

      encodedIndex = index + 1;
      encodedData[encodedIndex] = (byte) '=';
    }
    else if (len == 16) {
      // Two leftover bytes yield three characters and one '='; the third character holds the low
      // four bits of the second byte shifted up by two.
      b1 = data[i];
      b2 = data[i + 1];
      l = (byte) (b2 & 0x0f);
      k = (byte) (b1 & 0x03);

      byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2)
          : (byte) ((b1) >> 2 ^ 0xc0);
      byte val2 = ((b2 & 0x80) == 0) ? (byte) (b2 >> 4)
          : (byte) ((b2) >> 4 ^ 0xf0);

      encodedIndex = index + 1;
      encodedData[index] = ENCODE_TABLE[val1];

      index = encodedIndex + 1;
      encodedData[encodedIndex] = ENCODE_TABLE[val2 | (k << 4)];

      encodedIndex = index + 1;
      encodedData[index] = ENCODE_TABLE[l << 2];

      index = encodedIndex;
      encodedData[encodedIndex] = (byte) '=';

    }

    return encodedData;
  }

  public static byte[] decode(byte[] data) {
    int i; // loop counter
    int index; // iteration counter
    byte encodedData[] = null;
    byte dataBuffer[] = new byte[data.length];

    index = 0;
    // Negative bytes are tested before the table lookup, so they are never used as an array index.
    for (i = 0; i < data.length; i++) {
      boolean skip = false;

      // padding is kept, other characters outside the alphabet are dropped
      if (data[i] != (byte) '=' && (data[i] < 0 || DECODE_TABLE[data[i]] == -1)) {
        skip = true;
      }

      if (skip) {
        continue;
      }
      else {
        dataBuffer[index++] = data[i];
      }
    }

    // Compacted copy holding only the kept characters; if none remain the result is an empty
    // array.
    encodedData = new byte[index];

    System.arraycopy(dataBuffer, 0, encodedData, 0, index);

    data = encodedData;
    if (data.length == 0) {
      return new byte[0];
    }

    int groups = (data.length / 4);
    byte b1;
    byte b2;
    byte b3;
    byte b4;
    byte decodedData[] = null;
    byte b31;
    byte b41;
    byte b21;
    byte b11;

    int dataLength = data.length;
    // Trailing '=' only shorten dataLength, which sizes the output; they stay in data so the group
    // loop can detect them. Input of nothing but '=' returns an empty array.
    while ((data[dataLength - 1] == '=')) {
      if (--dataLength == 0)
        return new byte[0];
    }

    // Four characters give three bytes, and each trailing '=' removes one more; "TWE=" gives
    // dataLength 3, groups 1, so 3 - 1 = 2 output bytes.
    decodedData = new byte[dataLength - groups];
    index = 0;
    i = 0;
    int x = 0;
    byte l;
    byte k;
    for (; i < groups; i++) {
      x = i << 2;

      b31 = data[x + 2];
      b41 = data[x + 3];

      b11 = DECODE_TABLE[data[x]];
      b21 = DECODE_TABLE[data[x + 1]];

      // A '=' in the third position means the group carries one byte; a '=' only in the fourth
      // means two bytes.
      if ((b31 == '=') || (b41 == '=')) {
        if (b31 == '=') {
          // The first byte is the six bits of the first character followed by the top two bits of
          // the second.
          decodedData[index] = ((byte) ((b11 << 2) | (b21 >> 4)));
        }
        else if (b41 == '=') {
          l = DECODE_TABLE[b31];
          decodedData[index] = ((byte) ((b11 << 2) | (b21 >> 4)));
          decodedData[index + 1] = ((byte) (((b21 & 0x0f) << 4) | ((l >> 2) & 0x0f)));
        }
      }
      else {
        b1 = DECODE_TABLE[b31];
        b2 = DECODE_TABLE[b41];

        decodedData[index] = ((byte) ((b11 << 2) | (b21 >> 4)));
        decodedData[index + 1] = ((byte) (((b21 & 0x0f) << 4) | ((b1 >> 2) & 0x0f)));
        // The third byte joins the low two bits of the third character with all six bits of the
        // fourth.
        decodedData[index + 2] = ((byte) ((b1 << 6) | b2));
      }

      index += 3;
    }

    return decodedData;
  }

}
