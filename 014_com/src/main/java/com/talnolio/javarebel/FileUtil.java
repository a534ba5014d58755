/*
 * Static IO helpers: writing bytes or streams to files while creating missing parent directories,
 * copying through a 4096-byte buffer, reading whole streams or files into memory, URL conversion,
 * creating and deleting directory trees, and MD5 and hex encoding. Checked IOExceptions are either
 * declared, passed through RebelUtils.rethrow, or wrapped in RuntimeException, depending on the
 * method. Methods that receive an InputStream leave it open, except copyStreamToFileQuietly and
 * readStreamQuietly, which close it.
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
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Utility class with different static methods for different IO tasks
 */
public abstract class FileUtil extends IoUtil {

  private static final Logger log = LoggerFactory.getLogger("Util");

  private static final int BUFFER_SIZE = 4096;

  /**
   * Writes bytes into existing or new directory with one new file
   */
  public static File writeBytes(byte[] bytes, String name, File parentDir) throws IOException {
    // The bytes are wrapped in a stream and written as a plain file, never a directory.
    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    return writeStream(is, name, false, parentDir);
  }

  /**
   * Writes a stream into a file, or creates a directory, under the base directory
   */
  public static File writeStream(InputStream is, String name, boolean isDir, File baseDirectory) throws IOException {
    File f = new File(baseDirectory, name);

    // An existing directory is accepted; only a failed mkdirs of a missing one throws.
    if (isDir) {
      if (!f.exists()) {
        if (!f.mkdirs()) {
          throw new IOException("could not create directory '" + f.getPath() + "'");
        }
      }
    }
    else {
      File parentDir = f.getParentFile();
      if (!parentDir.exists()) {
        if (!parentDir.mkdirs()) {
          throw new IOException("could not create directory '" + parentDir.getPath() + "'");
        }
      }

      // An existing file is truncated and overwritten, with only an info log.
      if (f.exists()) {
        log.info("Overwriting file '" + f.getPath() + "'");
      }
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));

      try {
        copyStream(is, bos);
      }
      finally {
        // The output is closed even if copying fails; a close error is logged and does not replace
        // the copy exception.
        try {
          if (bos != null)
            bos.close();
        }
        catch (IOException e) {
          log.error(e);
        }
      }
    }

    return f;
  }

  /**
   * Both streams are closed in the finally block; close errors are printed, while open or copy
   * errors go through RebelUtils.rethrow.
   */
  public static void copyFile(File fromFile, File toFile) {
    InputStream in = null;
    OutputStream out = null;

    try {
      in = new BufferedInputStream(new FileInputStream(fromFile));
      out = new BufferedOutputStream(new FileOutputStream(toFile));
      copyStream(in, out);
    }
    catch (IOException ex) {
      throw RebelUtils.rethrow(ex);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (out != null) {
        try {
          // Flush runs before close so buffered bytes are written; a flush error skips the close.
          out.flush();
          out.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

    }
  }

  /**
   * The output file is closed here but the input stream stays open for the caller.
   */
  public static void copyStreamToFile(InputStream in, File toFile) {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(toFile));
      copyStream(in, out);
    }
    catch (IOException ex) {
      throw RebelUtils.rethrow(ex);
    }
    finally {
      if (out != null) {
        try {
          out.flush();
          out.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Closes the input even when the copy throws; an error while closing is swallowed.
   */
  public static void copyStreamToFileQuietly(InputStream in, File toFile) {
    try {
      copyStreamToFile(in, toFile);
    }
    finally {
      try {
        in.close();
      }
      catch (IOException ignore) {
      }
    }
  }

  /**
   * Reads the whole stream into OutputStream
   * 
   * @throws IOException if an exception occurs
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    // Copies until read returns -1; the output is neither flushed nor closed.
    int l;
    byte[] buf = new byte[BUFFER_SIZE];

    while ((l = is.read(buf)) != -1) {
      os.write(buf, 0, l);
    }
  }

  /**
   * Reads the whole stream into byte array
   * 
   * @throws IOException if an exception occurs
   */
  public static byte[] readStream(InputStream is) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    copyStream(is, os);
    return os.toByteArray();
  }

  /**
   * Reads the whole stream into byte array
   */
  public static byte[] readStreamQuietly(InputStream is) {
    // Always closes the stream; a close error throws RuntimeException, which replaces a successful
    // result.
    try {
      return readStream(is);
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    finally {
      try {
        is.close();
      }
      catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Reads the whole content of a file
   */
  public static byte[] readFile(File f) {
    // Directories yield null instead of content; md5Hex relies on this.
    if (f.isDirectory())
      return null;

    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      return readStream(is);
    }
    catch (IOException e) {
      throw RebelUtils.rethrow(e);
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Returns a stream for a file
   */
  public static InputStream openFile(File f) {
    // Returns null for directories; a missing file throws RuntimeException wrapping
    // FileNotFoundException, and the caller must close the returned stream.
    if (f.isDirectory())
      return null;

    try {
      return new BufferedInputStream(new FileInputStream(f));
    }
    catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }

  }

  /*
   * URL conversion
   */
  public static URL fileToUrl(File file) {
    try {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  public static void ensureDirectory(File baseDir) {
    if (!baseDir.exists()) {
      if (!baseDir.mkdirs()) {
        throw new RuntimeException("Could not create directory '" + baseDir + "'");
      }
    }
  }

  /**
   * Deletes a directory and it's contents
   */
  public static void deleteRecursively(File dir) {
    // Children go first because a directory can only be deleted once empty; a non-directory
    // argument is left untouched.
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        if (f.isFile()) {
          f.delete();
        }
        else {
          deleteRecursively(f);
        }
      }
      dir.delete();
    }
  }

  public static String md5Hex(File f) throws Exception {
    byte[] content = readFile(f);
    // Null from readFile means f is a directory, so no digest is computed.
    if (content == null) {
      return null;
    }
    MessageDigest md = MessageDigest.getInstance("MD5");
    return toHex(md.digest(content));
  }

  public static String toHex(byte[] bytes) {
    // Signum 1 reads the bytes as unsigned, and toString(16) drops leading zeros, so the result is
    // left-padded to 32 characters: a digest whose first byte is 0x0a prints 31 characters and
    // gets one '0'.
    BigInteger bi = new BigInteger(1, bytes);
    String digest = bi.toString(16);
    if (digest.length() < 32) {
      String pref = "00000000000000000000000000000000".substring(digest.length());
      digest = pref + digest;
    }
    return digest;
  }

  public static byte[] fromHex(String hex) {
    int len = hex.length();
    // Each pair of characters is one byte, high nibble first: "1f" gives (1 << 4) + 15 = 31. An
    // odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException.
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Writes stream to file
   * 
   * @param is Content stream
   * @param f Target file
   * @throws IOException fails if parent folder does not exist and cannot be
   *           created or content cannot be written.
   */
  public static void writeStreamToFile(InputStream is, File f) throws IOException {
    File parentDir = f.getParentFile();

    // Creates missing parent directories first; failure to create them throws IOException.
    if (!parentDir.exists()) {
      if (!parentDir.mkdirs()) {
        throw new IOException("could not create directory '" + parentDir.getPath() + "'");
      }
    }

    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));

    try {
      copyStream(is, bos);
    }
    finally {
      // A close error is ignored here, and the input stream is left open.
      try {
        if (bos != null)
          bos.close();
      }
      catch (IOException ex) {
      }
    }
  }

}
