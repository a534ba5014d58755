/*
 * Copies bytes and chars between streams, reads whole streams into byte arrays, and opens a file
 * as a buffered stream or URL. The write and getBytes methods both go through copy, and the
 * AndClose variants also close what they read. File and URL failures surface as unchecked
 * RuntimeException.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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

  /**
   * 0x1000 is 4096, the chunk size for both copy methods.
   */
  private static final int BUFFER_SIZE = 0x1000;

  public static void write(byte[] b, OutputStream os) throws IOException {
    copy(new ByteArrayInputStream(b), os);
  }

  /**
   * Neither stream is flushed or closed here, so the caller still owns both.
   */
  public static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    int len;
    while ((len = is.read(buf)) != -1) {
      os.write(buf, 0, len);
    }
  }

  public static void copy(Reader r, Writer w) throws IOException {
    char[] buf = new char[BUFFER_SIZE];
    int len;
    while ((len = r.read(buf)) != -1) {
      w.write(buf, 0, len);
    }
  }

  public static byte[] getBytes(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    copy(is, baos);
    return baos.toByteArray();
  }

  public static byte[] getBytesAndClose(Reader reader) throws IOException {
    try {
      char[] buf = new char[8192];
      int len;
      StringBuilder sb = new StringBuilder();
      while ((len = reader.read(buf, 0, buf.length)) != -1) {
        sb.append(buf, 0, len);
      }
      // getBytes() with no charset encodes in the JVM's default charset, so the bytes can differ
      // between platforms.
      return sb.toString().getBytes();
    } finally {
      try {
        reader.close();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Unlike the Reader overload, read failures come back wrapped in RuntimeException, and the
   * stream is closed either way.
   */
  public static byte[] getBytesAndClose(InputStream is) {
    try {
      return getBytes(is);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      closeStream(is);
    }
  }

  public static void closeStream(Closeable stream) {
    if (null == stream)
      return;
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  public static InputStream getInputStream(File file) {
    // A directory yields null, while a missing file throws.
    if (file.isDirectory()) {
      return null;
    }
    try {
      return new BufferedInputStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static URL getURL(File file) {
    try {
      // FileUtil.toURI lifts any installed security manager for the toURI call.
      return FileUtil.toURI(file).toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

}
