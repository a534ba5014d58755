/*
 * Every helper copies data through copy, which moves bytes with a 4096-byte buffer until read
 * returns -1. extractToFile and readBytes let IOException through, copyToFile and readFileBytes
 * convert it with AgentLocator.toUncheckedIo, and readBytesAndClose, openFileStream and toUrl wrap
 * it in RuntimeException. readFileBytes and openFileStream return null for a directory instead of
 * reading it.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Both abstract methods write into the caller's stream and may throw IOException. The static
 * helpers copy streams and files.
 */
public interface ResourceWriter {

  int writeBytes(byte[] source, int offset, int length, OutputStream destination) throws IOException;
	int writeResource(String name, OutputStream destination) throws IOException;

  public static File writeBytesToFile(byte[] bs, String path, File rootDir) throws IOException {
    return extractToFile(new ByteArrayInputStream(bs), path, false, rootDir);
  }

  public static File extractToFile(InputStream is, String path, boolean isDir, File rootDir) throws IOException {
    // path is resolved against rootDir; a null rootDir leaves it relative to the working
    // directory.
    File file = new File(rootDir, path);
    if (isDir) {
      // An existing directory is accepted, and a missing one that mkdirs cannot create throws.
      if (!file.exists()) {
        if (!file.mkdirs()) {
          throw new IOException("could not create directory '" + file.getPath() + "'");
        }
      }
    } else {
      File dir = file.getParentFile();
      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          throw new IOException("could not create directory '" + dir.getPath() + "'");
        }
      }
      if (file.exists()) {
        // An existing file is overwritten; the overwrite is only logged.
        RebelLogger.log("Overwriting file '"+file.getPath()+"'");
      }
      BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
      try {
        copy(is, os);
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException ioe) {
            throw ioe;
          }
        }
      }
    }
    return file;
  }

  public static void copyToFile(InputStream is, File targetFile) {
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(targetFile));
      copy(is, os);
    } catch (IOException e) {
      // Open or copy errors become unchecked, and the finally block still flushes and closes. A
      // flush or close failure thrown from finally replaces any exception already propagating.
      throw AgentLocator.toUncheckedIo(e);
    } finally {
      if (os != null) {
        try {
          // Flushes before close. A failure on either is thrown as an unchecked exception.
          os.flush();
          os.close();
        } catch (IOException e) {
          throw AgentLocator.toUncheckedIo(e);
        }
      }
    }
  }

  public static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buffer = new byte[4096];
    int read;
    // For example, 10000 bytes are written as 4096, 4096 and 1808.
    while ((read = is.read(buffer)) != -1) {
      os.write(buffer, 0, read);
    }
  }

  public static byte[] readBytes(InputStream is) throws IOException {
    // Reads to end of stream but does not close is, so the caller still owns it.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    copy(is, os);
    return os.toByteArray();
  }

  public static byte[] readBytesAndClose(InputStream is) {
    try {
      return readBytes(is);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        // is is closed even when reading fails; if both reading and closing fail, the close error
        // thrown from finally replaces the read error.
        is.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static byte[] readFileBytes(File file) {
    if (file.isDirectory()) {
      return null;
    } else {
      InputStream is = null;
      try {
        is = new BufferedInputStream(new FileInputStream(file));
        return readBytes(is);
      } catch (IOException e) {
        throw AgentLocator.toUncheckedIo(e);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            // A close failure after a successful read is only logged, so the bytes are still
            // returned.
            RebelLogger.error(e);
          }
        }
      }
    }
  }

  public static InputStream openFileStream(File file) {
    if (file.isDirectory()) {
      return null;
    } else {
      try {
        // The caller must close the returned stream.
        return new BufferedInputStream(new FileInputStream(file));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static URL toUrl(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
