package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoUtil {

  private static final int BUFFER_SIZE = 4096;

  /**
   * Writes the bytes to the OutputStream. The OutputStream is not closed.
   */
  public static void write(byte[] input, OutputStream out) throws IOException {
    IoUtil.copy(new ByteArrayInputStream(input), out);
  }

  /**
   * Copies bytes from InputStream to OutputStream. In the end neither of the
   * streams is closed.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int length = 0;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
  }

  /**
   * Copies characters from Reader to Writer. Neither of them is closed.
   */
  public static void copy(Reader reader, Writer writer) throws IOException {
    char[] buffer = new char[BUFFER_SIZE];
    int length;
    while ((length = reader.read(buffer)) != -1) {
      writer.write(buffer, 0, length);
    }
  }

  /**
   * Reads until end of stream into memory; the stream is left open.
   */
  public static byte[] getBytes(InputStream in) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    copy(in, bos);
    return bos.toByteArray();
  }

  /**
   * IO failures become unchecked. The stream is closed either way, and a close failure replaces
   * any earlier exception.
   */
  public static byte[] getBytesAndClose(InputStream in) {
    try {
      return getBytes(in);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Accepts null; close errors are ignored.
   */
  public static void closeStream(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (Exception ignore) {
      }
    }
  }
}
