package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Resolves rebel-base dir to metadata path and verifies that the resolved
 * directory would be writable.
 */
public class MetadataDirectory {

  /**
   * An explicit rebel.metadata.path is used only if isWritableDir accepts it, which may create the
   * directory. Otherwise the base directory is used.
   */
  static File getMetadataPath() {
    File dir = toAbsoluteFile(System.getProperty(RebelConstants.metadataPathProperty));
    if (dir != null && isWritableDir(dir)) {
      return dir;
    }
    return createDefaultDir();
  }

  /**
   * The mkdirs result is ignored here. Writability is checked later by verifyWritable.
   */
  private static File createDefaultDir() {
    File dir = resolveBaseDir();
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Terminates the JVM with status 1 when the directory cannot be written.
   */
  public static void verifyWritable() {
    File metadataDir = getMetadataDir();
    if (!isWritableDir(metadataDir)) {
      fail(String.format("JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable, or specify another location by setting the REBEL_BASE system environment variable.",
          metadataDir.getAbsolutePath()));
    }
  }

  private static File resolveBaseDir() {
    // system property first, then the environment variable, then the home directory
    File dir = toAbsoluteFile(System.getProperty(RebelConstants.baseProperty));
    if (dir == null) {
      dir = toAbsoluteFile(System.getenv(RebelConstants.baseEnvVar));
    }
    if (dir == null) {
      dir = new File(System.getProperty("user.home"), ".jrebel");
    }
    return dir;
  }

  /**
   * Delegates to the holder class, so the path is resolved once, on first call, with thread-safe
   * class initialisation.
   */
  public static File getMetadataDir() {
    return MetadataLocation.metadataDir;
  }

  /**
   * Null maps to null. A relative path resolves against the working directory.
   */
  private static File toAbsoluteFile(String path) {
    return path == null ? null : new File(path).getAbsoluteFile();
  }

  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }

  /**
   * Verifies that directory is writable.
   *
   * Directory will be created if it does not exist. The test also creates
   * a file temporarily and checks that it can be read and written.
   *
   * The temporary file is not left behind but there is no guarantee it will
   * be actually cleaned if JVM exits abnormally.
   */
  static boolean isWritableDir(File dir) {
    if (dir == null) {
      return false;
    }
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }
    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
      return false;
    }

    // Time plus random keeps concurrent checks from picking the same name.
    String testFileName = "permissions_check_" + System.currentTimeMillis() + "_" + Math.random();
    File testFile = new File(dir, testFileName);
    try {
      // A false result, meaning the file already existed, is not treated as failure. The read and
      // write checks decide.
      testFile.createNewFile();
      return testFile.canRead() && testFile.canWrite();
    } catch (IOException e) {
      return false;
    } catch (SecurityException e) {
      return false;
    } finally {
      try {
        // Deletion failures are ignored so that the check's result stands.
        testFile.delete();
      } catch (Exception ignore) {
      }
    }
  }

}
