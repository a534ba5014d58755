package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
 * Static file and stream helpers built on IoUtil.
 */
public abstract class RebelFileUtil extends IoUtil {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Extracts an entry from the stream and puts it on the file system.
   *
   * @param in The stream.
   * @param path The path to the entry.
   * @param isDir If the entry is a directory.
   * @param dir The directory to extract to.
   * @return The resulting file.
   * @throws java.io.IOException if I/O operations fail.
   */
  public static File extractFile(InputStream in, String path, boolean isDir, File dir) throws IOException {
    // The entry path comes from the stream, so it may contain ".." segments. The containment check
    // runs before any directory is created or byte written, and rejects entries that would land
    // outside dir.
    File file = new File(dir, path);
    if (!isWithinDirectory(dir, file)) {
      throw new IOException("entry '" + path + "' resolves outside of directory '" + (dir == null ? "" : dir.getPath()) + "'");
    }
    if (isDir) {
      // file is directory
      if (!file.exists()) {
        if (!file.mkdirs()) {
          throw new IOException("could not create directory '" + file.getPath() + "'");
        }
      }

    } else {
      // file is normal file
      File parent = file.getParentFile();
      if (parent != null && !parent.exists()) {
        if (!parent.mkdirs()) {
          throw new IOException("could not create directory '" + parent.getPath() + "'");
        }
      }
      if (file.exists()) {
        log.info("Overwriting file '" + file.getPath() + "'");
      }
      // An existing file is truncated and overwritten; the overwrite is only logged, never
      // refused.
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
      try {
        transferStream(in, out);
        out.close();
      } finally {
        // A close failure after a failed copy is only logged, so it cannot replace that exception.
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            log.error(e);
          }
        }
      }
    }
    return file;
  }

  /**
   * True when file canonicalizes to dir itself or to a path under it; a null dir stands for the
   * working directory. The separator is appended before the prefix test so that "/tmp/ab" is not
   * taken as inside "/tmp/a". A base that already ends with the separator, such as a root, is used
   * unchanged.
   */
  private static boolean isWithinDirectory(File dir, File file) throws IOException {
    String base = (dir == null ? new File("") : dir).getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  /**
   * Overwrites to. IOExceptions, a failing final close included, become unchecked through rethrow;
   * close failures after a failed copy only print a stack trace.
   */
  public static void copyFile(File from, File to) {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(new FileInputStream(from));
      out = new BufferedOutputStream(new FileOutputStream(to));

      transferStream(in, out);
      out.close();
    } catch (IOException e) {
      throw RebelJarUtil.rethrow(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (out != null) {
        try {
          out.flush();
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * in is left open; the caller keeps ownership of it. copyStreamToFileAndClose closes it instead.
   */
  public static void copyStreamToFile(InputStream in, File to) {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(to));

      transferStream(in, out);
      out.close();
    } catch (IOException e) {
      throw RebelJarUtil.rethrow(e);
    } finally {
      if (out != null) {
        try {
          out.flush();
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Closes in even when the copy fails. A close failure is swallowed so it cannot replace the
   * copy's exception.
   */
  public static void copyStreamToFileAndClose(InputStream in, File to) {
    try {
      copyStreamToFile(in, to);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Copies to end of stream in 4096-byte chunks; neither stream is flushed or closed here.
   */
  public static void transferStream(InputStream in, OutputStream out) throws IOException {
    byte[] b = new byte[4096];
    int read;
    while ((read = in.read(b)) != -1) {
      out.write(b, 0, read);
    }
  }

  /**
   * Buffers the whole remaining stream in memory and leaves the stream open.
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    transferStream(in, buffer);
    return buffer.toByteArray();
  }

  /**
   * Read and close failures both surface as RuntimeException.
   */
  public static byte[] readBytesAndClose(InputStream in) {
    try {
      return readBytes(in);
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
   * Reads all the bytes from a file if it is a file.
   *
   * @param file The file from which to read bytes.
   * @return The byte array read from a file, possibly null if file is a directory.
   */
  public static byte[] readFileBytes(File file) {
    // A directory gives null instead of an exception; fileMd5 relies on this.
    if (file.isDirectory()) {
      return null;
    }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      return readBytes(in);
    } catch (IOException e) {
      throw RebelJarUtil.rethrow(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Returns null for a directory, and a missing file becomes a RuntimeException. The caller must
   * close the returned stream.
   */
  public static InputStream openInputStream(File file) {
    if (file.isDirectory()) {
      return null;
    }
    try {
      return new BufferedInputStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static URL toUrl(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  public static void ensureDirectory(File dir) {
    if (!dir.exists() && !dir.mkdirs()) {
      throw new RuntimeException("Could not create directory '" + dir + "'");
    }
  }

  /**
   * Deletes depth first, because a directory can only be removed once it is empty. Delete results
   * are ignored, and a path that is not a directory is left untouched.
   */
  public static void deleteRecursively(File path) {
    if (path.isDirectory()) {
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isFile()) {
          file.delete();
        } else {
          deleteRecursively(file);
        }
      }

      path.delete();
    }
  }

  /**
   * True when both files hold the same bytes.
   */
  public static boolean contentsEqual(File a, File b) {
    if (a.length() != b.length()) {
      return false;
    }
    return java.util.Arrays.equals(readFileBytes(a), readFileBytes(b));
  }

  /**
   * True when both archives hold the same entry names with the same contents; entry times and
   * order are not compared.
   */
  public static boolean archivesEqual(File a, File b) {
    java.util.zip.ZipFile za = null;
    java.util.zip.ZipFile zb = null;
    try {
      za = new java.util.zip.ZipFile(a);
      zb = new java.util.zip.ZipFile(b);
      if (za.size() != zb.size()) {
        return false;
      }
      for (java.util.Enumeration en = za.entries(); en.hasMoreElements();) {
        java.util.zip.ZipEntry ea = (java.util.zip.ZipEntry) en.nextElement();
        java.util.zip.ZipEntry eb = zb.getEntry(ea.getName());
        if (eb == null || ea.isDirectory() != eb.isDirectory()) {
          return false;
        }
        if (!ea.isDirectory() && !java.util.Arrays.equals(readBytesAndClose(za.getInputStream(ea)), readBytesAndClose(zb.getInputStream(eb)))) {
          return false;
        }
      }
      return true;
    } catch (IOException e) {
      throw RebelJarUtil.rethrow(e);
    } finally {
      closeZip(za);
      closeZip(zb);
    }
  }

  private static void closeZip(java.util.zip.ZipFile zip) {
    if (zip != null) {
      try {
        zip.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }

  /**
   * Counts an MD5 sum for a file.
   *
   * @param f A file to count md5 sum from.
   * @return A string object containing file MD5 or null if the file is a directory.
   */
  public static String fileMd5(File f) throws Exception {
    // Null here means f is a directory.
    byte[] b = readFileBytes(f);
    if (b == null) {
      return null;
    }

    MessageDigest md5 = MessageDigest.getInstance("MD5");
    return toHex(md5.digest(b));
  }

  /**
   * Renders the bytes as an unsigned big-endian hex number. BigInteger drops leading zero digits,
   * so the text is left-padded to 32 characters, the length of an MD5 digest. For example, bytes
   * {0x00, 0x0f} print as "f" and are padded to 31 zeros plus "f". Longer results are not padded
   * or cut.
   */
  public static String toHex(byte[] input) {
    BigInteger bigInt = new BigInteger(1, input);
    String hex = bigInt.toString(16);
    if (hex.length() < 32) {
      // add leading zeros
      String zeros = "00000000000000000000000000000000".substring(hex.length());
      hex = zeros + hex;
    }

    return hex;
  }

  /**
   * Extracts a stream entry into the file with the specified name.
   *
   * @param in The input stream.
   * @param to The file.
   * @throws java.io.IOException if fails to write to <code>to</code>.
   */
  public static void writeStreamToFile(InputStream in, File to) throws IOException {
    // Creates missing parent directories, then overwrites to. in is left open, and close failures
    // after a failed copy are ignored.
    File parent = to.getParentFile();

    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs()) {
        throw new IOException("could not create directory '" + parent.getPath() + "'");
      }
    }

    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(to));
    try {
      transferStream(in, out);
      out.close();
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

}
