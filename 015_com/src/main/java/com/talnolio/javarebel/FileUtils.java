package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public abstract class FileUtils extends IoUtil {
  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * The bytes are always written as a single file; directory creation is never requested.
   */
  public static File saveBytes(byte[] buf, String filename, File storePath) throws IOException {
    return saveStream(new ByteArrayInputStream(buf), filename, false, storePath);
  }

  /**
   * With directory set, the stream is never read and only the directory is created. The input
   * stream is not closed here, so closing it stays with the caller.
   */
  public static File saveStream(InputStream is, String filename, boolean directory, File storePath) throws IOException {
    File target = new File(storePath, filename);
    
    // create directories
    if (directory) {
      if (!target.exists() && !target.mkdirs()) {
        throw new IOException("could not create directory '" + target.getPath() + "'");
      }
    } else {
      
      // create parent directories
      File directoryTarget = target.getParentFile();
      // Parent directories are created first so the FileOutputStream below does not fail on a
      // missing path.
      if (!directoryTarget.exists() && !directoryTarget.mkdirs()) {
        throw new IOException("could not create directory '" + directoryTarget.getPath() + "'");
      }
      
      if (target.exists()) {
        log.info("Overwriting file '" + target.getPath() + "'");
      }
      
      BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target));
      try {
        copy(is, output);
      } finally {
        // Closing in finally releases the file handle even when copy fails partway.
        output.close();
      }
    }
    
    return target;
  }

  /**
   * Checks if the directory exists, and creates it if needed.
   * If the directory cannot be created a RuntimeException is thrown.
   * 
   * @param targetDirectory
   */
  public static void ensureDirectory(File targetDirectory) {
    if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
      throw new RuntimeException("Could not create directory '" + targetDirectory + "'");
    }
  }

  /**
   * Deletes the target directory with all the files and folders under it.
   * Does nothing if the target is not a directory.
   * 
   * @param target
   */
  public static void deleteRecursively(File target) {
    // Files are deleted directly and directories recursively, and the results of delete are not
    // checked.
    if (target.isDirectory()) {
      File[] files = target.listFiles();
      for (int j = 0; j < files.length; ++j) {
        File file = files[j];
        if (file.isFile()) {
          file.delete();
        } else {
          deleteRecursively(file);
        }
      }
      target.delete();
    }
  }

  /**
   * Gets the MD5 checksum for a file as a hex string. Returns null if no file content was obtained.
   * 
   * @param sourceFile
   */
  public static String fileMd5(File sourceFile) throws Exception {
    byte[] byteArray = FileUtil4.readFileBytes(sourceFile);
    if (byteArray == null) {
      return null;
    }

    MessageDigest md5 = MessageDigest.getInstance("MD5");
    byte[] digest = md5.digest(byteArray);
    return toHex(digest);
  }

  /**
   * BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints as 31
   * characters. Padding restores the fixed 32-character width of a 16-byte digest, and signum 1
   * keeps the value non-negative.
   */
  private static String toHex(byte[] buf) {
    String text = new BigInteger(1, buf).toString(16);
    if (text.length() < 32) {
      String ext = "00000000000000000000000000000000".substring(text.length());
      text = ext + text;
    }
    return text;
  }
}
