package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers: reading whole streams, copying and closing.
 */
public class StreamUtil {

  private static final int BUFFER_SIZE = 8192;

  public static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException e) {
      // ignored
    }
  }

  public static void close(Closeable c) {
    closeQuietly(c);
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
  }

  public static byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }

  /**
   * Fills the buffer from the stream as far as it has bytes; returns how many were read.
   */
  public static int readFully(InputStream in, byte[] buf) throws IOException {
    int total = 0;
    while (total < buf.length) {
      int n = in.read(buf, total, buf.length - total);
      if (n == -1) {
        break;
      }
      total += n;
    }
    return total;
  }

  public static String readAsString(InputStream in) throws IOException {
    return new String(readFully(in), Charset.defaultCharset());
  }

  public static byte[] getBytesAndClose(InputStream in) throws IOException {
    try {
      return readFully(in);
    } finally {
      closeQuietly(in);
    }
  }
}
