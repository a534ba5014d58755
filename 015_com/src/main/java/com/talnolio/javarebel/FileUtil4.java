/*
 * File helpers built on the inherited IoUtil copy and read routines: they write byte arrays or
 * streams to files under a target directory, copy between files and streams, read whole files,
 * create and delete directory trees, and convert file contents to a 32-digit MD5 hex string and
 * back. Output streams opened here are closed in finally blocks. The unchecked helpers turn
 * IOException into runtime exceptions through RebelUtil.rethrow.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public abstract class FileUtil4 extends IoUtil {

  private static final Logger LOG = LoggerFactory.getLogger("Util");

  public static File extractBytes(byte[] bytes, String resourceName, File targetLocation) throws IOException {
    return extractStream(new ByteArrayInputStream(bytes), resourceName, false, targetLocation);
  }

  /**
   * With directory true, only the directory resourceName under targetLocation is created and in is
   * never read. Otherwise missing parent directories are made and any existing file is
   * overwritten. in is not closed here, so the caller still owns it.
   */
  public static File extractStream(InputStream in, String resourceName, boolean directory, File targetLocation) throws IOException {
    File ioFile = new File(targetLocation, resourceName);
    if (directory) {
      if (!ioFile.exists()) {
        if (!ioFile.mkdirs())
          throw new IOException("could not create directory '" + ioFile.getPath() + "'");
      }
    }
    else {
      File targetDirectory = ioFile.getParentFile();
      if (targetDirectory != null && !targetDirectory.exists()) {
        if (!targetDirectory.mkdirs())
          throw new IOException("could not create directory '" + targetDirectory.getPath() + "'");
      }
      if (ioFile.exists()) {
        LOG.info("Overwriting file '" + ioFile.getPath() + "'");
      }

      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(ioFile));
      try {
        copy(in, out);
      } finally {
        out.close();
      }
    }
    return ioFile;
  }

  public static void copyFile(File fromFile, File toFile) {
    try {
      InputStream in = new BufferedInputStream(new FileInputStream(fromFile));
      try {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
        try {
          copy(in, out);
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  /**
   * Unlike writeStreamToFile, this creates no parent directories and reports IOException
   * unchecked; in is left open.
   */
  public static void copyStreamToFile(InputStream in, File ioFile) {
    try {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(ioFile));
      try {
        copy(in, out);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  /**
   * Same copy as copyStreamToFile, but in is closed afterwards in every case, and an IOException
   * from that close is also rethrown unchecked.
   */
  public static void copyStreamToFileAndClose(InputStream in, File ioFile) {
    try {
      try {
        copyStreamToFile(in, ioFile);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  /**
   * Returns null for a directory; otherwise returns the whole file, read through the inherited
   * getBytes.
   */
  public static byte[] readFileBytes(File file) {
    if (file.isDirectory())
      return null;
    try {
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      try {
        return getBytes(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  public static void ensureDirectory(File dir) {
    if (!dir.exists() && !dir.mkdirs())
      throw new RuntimeException("Could not create directory '" + dir + "'");
  }

  /**
   * Only directories are processed. Plain files inside are deleted directly and subdirectories by
   * recursion, and the emptied directory is removed last, because a directory must be empty to be
   * deleted. A non-directory argument returns without deleting anything.
   */
  public static void deleteRecursively(File item) {
    if (item.isDirectory()) {
      File[] files = item.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isFile())
          file.delete();
        else
          deleteRecursively(file);
      }
      item.delete();
    }
  }

  public static String fileMd5(File file) throws Exception {
    byte[] bytes = readFileBytes(file);
    if (bytes == null)
      return null;
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    return toHex(md5.digest(bytes));
  }

  public static String toHex(byte[] bytes) {
    // Signum 1 makes BigInteger read the bytes as a positive number, and toString(16) drops
    // leading zero digits. A 16-byte digest whose first byte is 0x0a prints only 31 digits, so one
    // zero is prepended to restore 32.
    BigInteger bi = new BigInteger(1, bytes);
    String str = bi.toString(16);
    if (str.length() < 32) {
      String zeros = "00000000000000000000000000000000".substring(str.length());
      return zeros + str;
    }
    return str;
  }

  public static byte[] fromHex(String md5Hash) {
    int len = md5Hash.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i+=2) {
        // Each pair of hex digits makes one byte: "ff" gives (15 << 4) + 15 = 255, stored as byte
        // -1. An odd-length string reaches past its end at charAt(i+1).
        data[i/2] = (byte) ((Character.digit(md5Hash.charAt(i), 16) << 4) + Character.digit(md5Hash.charAt(i+1), 16));
    }
    return data;
  }

  /**
   * Like copyStreamToFile, but it creates missing parent directories first and lets IOException
   * through as a checked exception; in is not closed.
   */
  public static void writeStreamToFile(InputStream in, File outputFile) throws IOException {
    File parent = outputFile.getParentFile();
    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs())
        throw new IOException("could not create directory '" + parent.getPath() + "'");
    }
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
    try {
      copy(in, out);
    } finally {
      out.close();
    }
  }

}
