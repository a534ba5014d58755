package com.talnolio.jrebel.remoting.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.util.encoders.Hex;

public class IoUtil {
  private IoUtil() {
  }

  /**
   * One digest instance is shared by every caller. MD5 is a required algorithm on every Java
   * platform.
   */
  private static MessageDigest md5;

  static {
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // ignore these. should never occur
    }
  }

  /**
   * Calculate MD5 hash for the given input stream and close it.
   */
  public static String getHashAndClose(InputStream in) throws IOException {
    // A null stream yields a null hash rather than an exception.
    if (in == null) {
      return null;
    } else {
      try {
        byte[] bytes = getBytes(in);
        return getHash(bytes);
      } finally {
        closeStream(in);
      }
    }
  }

  /**
   * Creates MD5 hash out of bytes
   */
  public static synchronized String getHash(byte[] bs) {
    // digest() resets the instance afterwards. The 16-byte result becomes 32 hex characters, the
    // width Synchronizer parses.
    byte[] md5Raw = md5.digest(bs);

    return toHex(md5Raw);
  }

  /** Reads all the bytes from given stream into an in-memory stream. Does not close it. */
  public static InputStream getByteArrayInputStream(InputStream in) throws IOException {
    return new ByteArrayInputStream(getBytes(in));
  }

  /**
   * Just extracts the bytes from given stream. Does not close it.
   */
  public static byte[] getBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);

    return out.toByteArray();
  }

  /**
   * Gets the bytes of the given stream ensuring any exception is wrapped as a runtime exception.
   */
  public static byte[] getBytesAndClose(InputStream in) {
    try {
      return getBytes(in);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeStream(in);
    }
  }

  /**
   * Neither stream is closed here. Only the output is flushed.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[1024];
    int readBytes;
    while ((readBytes = in.read(buf, 0, buf.length)) != -1) {
      out.write(buf, 0, readBytes);
    }

    out.flush();
  }

  /**
   * Convert byte array to hexadecimal string
   *
   * @param bytes
   *          Byte sequence
   * @return String
   */
  public static String toHex(byte[] bytes) {
    // Produces lower-case hex, two characters per byte.
    return new String(Hex.encode(bytes));
  }

  /** Base64 of the UTF-8 bytes of s, on one line. */
  public static String encodeBase64(String s) {
    return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /**
   * Convert Hexadecimal string to byte array
   */
  public static byte[] fromHex(String hexStr) {
    return Hex.decode(hexStr);
  }

  public static byte[] encodeGzip(byte[] bytes) {
    return encodeGzip(new ByteArrayInputStream(bytes));
  }

  public static byte[] encodeGzip(InputStream in) {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      GZIPOutputStream out = new GZIPOutputStream(buf);
      copy(in, out);
      // The gzip trailer is written only on close, so closing must precede toByteArray.
      closeStream(out);

      return buf.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static byte[] decodeGzip(byte[] bytes) {
    try {
      ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
      // The constructor reads the gzip header and throws IOException for non-gzip data, which is
      // rethrown as RuntimeException.
      GZIPInputStream in = new GZIPInputStream(buf);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(in, out);

      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Null is accepted, and close failures are swallowed so cleanup in finally blocks cannot mask
   * the original exception.
   */
  public static void closeStream(Closeable in) {
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
        // ignore when closing
      }
    }
  }
}
