package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Util class for file utils.
 *
 */
public class FileUtil {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Copies file from {@code source} to {@code destination}. Closes both of the
   * streams.
   */
  public static void copyFile(File source, File destination) throws IOException {
    if (log.isEnabled()) {
      log.log("Copying " + source + " to " + destination);
    }
    FileInputStream in = new FileInputStream(source);
    FileOutputStream out = new FileOutputStream(destination);

    try {
      copy(in, out);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }

  /**
   * Copies file in the URL to selected destination if checksums of
   * destiantion/source differ
   */
  public static boolean copyIfChanged(URL source, File destination) throws IOException {
    if (destination.exists()) {
      Checksum check1 = new Adler32();
      // Both full contents are read into memory. Equal Adler32 checksums are taken as equal
      // content, and the write is skipped.
      byte[] bytesAndClose = IoUtil.getBytesAndClose(new FileInputStream(destination));
      check1.update(bytesAndClose, 0, bytesAndClose.length);
      Checksum check2 = new Adler32();
      bytesAndClose = IoUtil.getBytesAndClose(source.openStream());
      check2.update(bytesAndClose, 0, bytesAndClose.length);
      if (check1.getValue() == check2.getValue()) {
        return false;
      }
    }
    // A missing destination is always written. The source is opened again because the first stream
    // was consumed and closed.
    copyAndClose(source.openStream(), destination);

    return true;
  }

  /**
   * Copy source to destionation. Close both source and destionation after copy.
   */
  public static void copyAndClose(InputStream src, File dst) throws IOException {
    FileOutputStream out = new FileOutputStream(dst);

    try {
      copy(src, out);
    } finally {
      closeQuietly(src);
      closeQuietly(out);
    }
  }

  /**
   * Copies bytes from InputStream to OutputStream. In the end neither of the
   * streams is closed.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int length = 0;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
  }

  /**
   * Deletes the provided file (recursively for directories).
   *
   * @throws IOException
   */
  public static void forceDelete(File file) throws IOException {
    if (log.isEnabled()) {
      log.log("Deleting " + file);
    }

    doForceDelete(file);

    if (log.isEnabled()) {
      log.log("Deleted " + file);
    }
  }

  private static void doForceDelete(File file) throws IOException {
    // Children go first because File.delete fails on a non-empty directory. If listFiles returns
    // null, children are skipped and the final delete throws.
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          doForceDelete(files[i]); // recursive delete
        }
      }
    }
    delete(file);
  }

  /**
   * Deletes the provided file WITHOUT recursion.
   *
   * @throws IOException
   */
  private static void delete(final File file) throws IOException {

    // Runs with this class's own permissions under a SecurityManager, not those of its callers.
    boolean deleted = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return file.delete();
      }
    }).booleanValue();
    // File.delete reports failure by returning false; turning that into IOException is what lets
    // deleteWithRetry retry.
    if (!deleted) {
      throw new IOException("Could not delete " + file);
    }
  }

  /**
   * Returns the extension for the file.
   */
  public static String getExtension(File file) {
    // The last dot in the file name is used: "app.war" gives "war", "app" gives null and "app."
    // gives "".
    String name = file.getName();
    int idx = name.lastIndexOf('.');
    return idx == -1 ? null : name.substring(idx + 1);
  }

  private static void closeQuietly(InputStream input) {
    if (input != null) {
      try {
        input.close();
      } catch (IOException ioe) {
      }
    }
  }

  private static void closeQuietly(OutputStream output) {
    if (output != null) {
      try {
        output.close();
      } catch (IOException ioe) {
      }
    }
  }

}
