package com.talnolio.javarebel;

/**
 * A dynamically extensible vector of bytes. This class is roughly equivalent to a DataOutputStream on top of a
 * ByteArrayOutputStream.
 */
public final class ByteVector {

  /**
   * The content of this vector.
   */
  byte[] buffer;

  /**
   * Actual number of bytes in this vector.
   */
  int length;

  /**
   * Constructs a new {@link ByteVector ByteVector} with default initial size.
   */
  public ByteVector() {
    buffer = new byte[64];
  }

  /**
   * Constructs a new {@link ByteVector ByteVector} with the given initial size.
   * 
   * @param initialSize
   *          the initial size of the byte vector to be constructed.
   */
  public ByteVector(final int initialSize) {
    buffer = new byte[initialSize];
  }

  /**
   * Puts a byte into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param b
   *          a byte.
   * @return this byte vector.
   */
  public ByteVector putByte(final int b) {
    int length = this.length;
    if (length + 1 > buffer.length) {
      enlarge(1);
    }
    buffer[length++] = (byte) b;
    this.length = length;
    return this;
  }

  /**
   * Puts two bytes into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param b1
   *          a byte.
   * @param b2
   *          another byte.
   * @return this byte vector.
   */
  final ByteVector putByte2(final int b1, final int b2) {
    int length = this.length;
    if (length + 2 > buffer.length) {
      enlarge(2);
    }
    byte[] buffer = this.buffer;
    buffer[length++] = (byte) b1;
    buffer[length++] = (byte) b2;
    this.length = length;
    return this;
  }

  /**
   * Puts a short into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param s
   *          a short.
   * @return this byte vector.
   */
  public ByteVector putShort(final int s) {
    int length = this.length;
    if (length + 2 > this.buffer.length) {
      enlarge(2);
    }
    byte[] buffer = this.buffer;
    buffer[length++] = (byte) (s >>> 8);
    buffer[length++] = (byte) s;
    this.length = length;
    return this;
  }

  /**
   * Puts a byte and a short into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param b
   *           a byte.
   * @param s
   *           a short.
   * @return this byte vector.
   */
  final ByteVector putShort2(final int b, final int s) {
    int length = this.length;
    if (length + 3 > this.buffer.length) {
      enlarge(3);
    }
    byte[] buffer = this.buffer;
    buffer[length++] = (byte) b;
    buffer[length++] = (byte) (s >>> 8);
    buffer[length++] = (byte) s;
    this.length = length;
    return this;
  }

  /**
   * Puts an int into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param i
   *          an int.
   * @return this byte vector.
   */
  public ByteVector putInt(final int i) {
    int length = this.length;
    if (length + 4 > this.buffer.length) {
      enlarge(4);
    }
    byte[] buffer = this.buffer;
    buffer[length++] = (byte) (i >> 24);
    buffer[length++] = (byte) (i >>> 16);
    buffer[length++] = (byte) (i >>> 8);
    buffer[length++] = (byte) i;
    this.length = length;
    return this;
  }

  /**
   * Puts a long into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param l
   *          a long.
   * @return this byte vector.
   */
  public ByteVector putLong(final long l) {
    int length = this.length;
    if (length + 8 > this.buffer.length) {
      enlarge(8);
    }
    byte[] buffer = this.buffer;
    int i = (int) (l >>> 32);
    buffer[length++] = (byte) (i >> 24);
    buffer[length++] = (byte) (i >>> 16);
    buffer[length++] = (byte) (i >>> 8);
    buffer[length++] = (byte) i;
    i = (int) l;
    buffer[length++] = (byte) (i >> 24);
    buffer[length++] = (byte) (i >>> 16);
    buffer[length++] = (byte) (i >>> 8);
    buffer[length++] = (byte) i;
    this.length = length;
    return this;
  }

  /**
   * Puts an UTF8 string into this byte vector. The byte vector is automatically enlarged if necessary. The encoded
   * length is written in two bytes before the encoded characters.
   * 
   * @param s
   *          the String to encode.
   * @return this byte vector.
   */
  public ByteVector putUtf8(final String s) {
    int charLength = s.length();
    if (length + 2 + charLength > buffer.length) {
      enlarge(2 + charLength);
    }
    int len = length;
    byte[] buf = buffer;

    // optimistic algorithm: instead of computing the byte length and then
    // serializing the string (which requires two loops), we assume the byte
    // length is equal to char length (which is the most frequent case), and
    // we start serializing the string right away. During the serialization,
    // if we find that this assumption is wrong, we continue with the general
    // method.
    buf[len++] = (byte) (charLength >>> 8);
    buf[len++] = (byte) charLength;
    for (int i = 0; i < charLength; ++i) {
      char c = s.charAt(i);
      if (c >= '\001' && c <= '\177') {
        buf[len++] = (byte) c;
      } else {
        int byteLen = i;
        for (int j = i; j < charLength; ++j) {
          c = s.charAt(j);
          if (c >= '\001' && c <= '\177') {
            byteLen++;
          } else if (c > '\u07FF') {
            byteLen += 3;
          } else {
            byteLen += 2;
          }
        }
        buf[length] = (byte) (byteLen >>> 8);
        buf[length + 1] = (byte) byteLen;
        if (length + 2 + byteLen > buf.length) {
          length = len;
          enlarge(2 + byteLen);
          buf = buffer;
        }
        for (int j = i; j < charLength; ++j) {
          c = s.charAt(j);
          if (c >= '\001' && c <= '\177') {
            buf[len++] = (byte) c;
          } else if (c > '\u07FF') {
            buf[len++] = (byte) (0xE0 | c >> 12 & 0xF);
            buf[len++] = (byte) (0x80 | c >> 6 & 0x3F);
            buf[len++] = (byte) (0x80 | c & 0x3F);
          } else {
            buf[len++] = (byte) (0xC0 | c >> 6 & 0x1F);
            buf[len++] = (byte) (0x80 | c & 0x3F);
          }
        }
        break;
      }
    }
    length = len;
    return this;
  }

  /**
   * Puts an array of bytes into this byte vector. The byte vector is automatically enlarged if necessary.
   * 
   * @param b
   *          an array of bytes. May be <tt>null</tt> to put <tt>len</tt> null bytes into this byte vector.
   * @param off
   *          index of the fist byte of b that must be copied.
   * @param len
   *          number of bytes of b that must be copied.
   * @return this byte vector.
   */
  public ByteVector putByteArray(final byte[] b, final int off, final int len) {
    if (length + len > buffer.length) {
      enlarge(len);
    }
    if (b != null) {
      System.arraycopy(b, off, buffer, length, len);
    }
    length += len;
    return this;
  }

  /**
   * Enlarge this byte vector so that it can receive n more bytes.
   * 
   * @param size
   *          number of additional bytes that this byte vector should be able to receive.
   */
  private void enlarge(final int size) {
    int length1 = 2 * buffer.length;
    int length2 = length + size;
    byte[] newData = new byte[length1 > length2 ? length1 : length2];
    System.arraycopy(buffer, 0, newData, 0, length);
    buffer = newData;
  }
}
