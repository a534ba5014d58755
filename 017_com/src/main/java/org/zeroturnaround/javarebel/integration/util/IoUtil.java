/*
 * Static byte and character I/O helpers: buffered copying between streams or between a reader and
 * a writer, draining input into arrays, closing without complaint, opening files and building file
 * URLs. Checked I/O failures either propagate or, in the methods that declare none, are rethrown
 * wrapped in RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

public class IoUtil {

  private static final int BUFFER_SIZE = 4096;

  /**
   * Wraps the array so the shared copy loop writes it; the output stream is neither flushed nor
   * closed.
   */
  public static void write(byte[] classBytecode, OutputStream outputStream) throws IOException {
    copy(new ByteArrayInputStream(classBytecode), outputStream);
  }

  /**
   * Copies in 4096-byte chunks until read returns -1, writing only the n bytes actually read on
   * each pass; neither stream is closed or flushed, so the caller still owns both.
   */
  public static void copy(final InputStream in, final OutputStream out) throws IOException {
    final byte[] buffer = new byte[BUFFER_SIZE];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
  }

  public static void copy(final Reader reader, final Writer writer) throws IOException {
    final char[] buffer = new char[BUFFER_SIZE];
    int n;
    while ((n = reader.read(buffer)) != -1) {
      writer.write(buffer, 0, n);
    }
  }

  /**
   * Drains the stream to its end into memory; the stream stays open.
   */
  public static byte[] getBytes(final InputStream in) throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    copy(in, baos);
    return baos.toByteArray();
  }

  /**
   * Collects all characters in 8192-char chunks, then encodes them with the platform default
   * charset, so the bytes depend on the JVM's encoding. The reader is closed even when reading
   * fails, and a failing close is ignored.
   */
  public static byte[] getBytesAndClose(Reader reader) throws IOException {
    try {
      final char[] buffer = new char[8192];
      StringBuffer sb = new StringBuffer();
      int n;
      while ((n = reader.read(buffer, 0, buffer.length)) != -1) {
        sb.append(buffer, 0, n);
      }
      return sb.toString().getBytes();
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        // Ignore.
      }
    }
  }

  /**
   * Read failures come back as RuntimeException, and the stream is closed through closeStream in
   * every case.
   */
  public static byte[] getBytesAndClose(InputStream input) {
    try {
      return getBytes(input);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeStream(input);
    }
  }

  public static void closeStream(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
        // Ignore
      }
    }
  }

  /**
   * A directory yields null instead of a stream, and a missing or unreadable file raises
   * RuntimeException wrapping FileNotFoundException; the caller must close the returned stream.
   */
  public static InputStream getInputStream(File file) {
    if (file.isDirectory()) return null;
    try {
      return new BufferedInputStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static URL getURL(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
