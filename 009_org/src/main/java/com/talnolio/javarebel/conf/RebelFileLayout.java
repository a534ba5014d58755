package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Describes files/directories for jrebel.
 */
public class RebelFileLayout {

  private final static Random RANDOM = new Random();

  /**
   * Holder class. The directory is resolved, and possibly created, on the first
   * getPreferredMetaDataDir call, and then kept for the JVM's life.
   */
  private static final class LazyMetaDataDir {

    private static final File preferredMetaDataDir = getMetadataDir();

    private static File getMetadataDir() {
      // rebel.metadata.path is used only if canWriteToDir passes, which may create it. Otherwise
      // the base directory is used.
      File dir = toFile(System.getProperty("rebel.metadata.path"));
      if (dir != null && canWriteToDir(dir)) {
        return dir;
      }
      return findBaseDir();
    }

  }

  /**
   * This is base for JRebel
   *
   * @return The location of base dir for JRebel.
   */
  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();

    // If baseDir doesn't exist - create it
    if (!baseDir.exists()) {
      // The mkdirs result is ignored. A failure surfaces later in validatePreferredMetadataDir.
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static File getBaseDir() {
    return findBaseDir();
  }

  public static void validatePreferredMetadataDir() {
    File dir = getPreferredMetaDataDir();
    if (!canWriteToDir(dir)) {
      String message = "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable," +
                       " or specify another location by setting the REBEL_BASE system environment variable.";
      // Ends the JVM with status 1.
      exit(String.format(message, dir.getAbsolutePath()));
    }
  }

  private static File getBaseDirLocation() {
    // Precedence: the rebel.base property, then the REBEL_BASE environment variable, then .jrebel
    // under user.home.
    File baseDir = toFile(System.getProperty("rebel.base"));
    if (baseDir == null) {
      baseDir = toFile(PropertyManager.getenv("REBEL_BASE"));
    }
    if (baseDir == null) {
      baseDir = new File(System.getProperty("user.home"), ".jrebel");
    }
    return baseDir;
  }

  /**
   * @return Where metadata files might be created. Might not exist yet.
   **/
  public static File getPreferredMetaDataDir() {
    return LazyMetaDataDir.preferredMetaDataDir;
  }

  private static File toFile(String path) {
    // Relative paths resolve against the working directory.
    return path == null ? null : new File(path).getAbsoluteFile();
  }

  private static void exit(String message) {
    System.err.println(message);
    System.exit(1);
  }

  /**
   * Returns true if could verify that a writable directory can be here
   *
   * @param dir - Directory to check for readable and writable
   * @return true if we could create a suitable directory, or one suitable directory already existed. False
   *         otherwise.
   **/
  public static boolean canWriteToDir(File dir) {

    // If file is null
    if (dir == null) {
      return false;
    }

    // If dir doesn't exist and can't be created
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }

    // If dir is not a directory
    if (!dir.isDirectory()) {
      return false;
    }

    // Check if directory is readable and writable
    if (!dir.canRead() || !dir.canWrite()) {
      return false;
    }

    // Example: millis ending in 1712345 and random 6789 give permissions_check_12345_6789. The
    // random part makes clashes between concurrent checks unlikely.
    File dummyFile = new File(dir, String.format("permissions_check_%s_%s", System.currentTimeMillis() % 100000,
                                                 RANDOM.nextInt(100000)));
    try {
      dummyFile.createNewFile();
      if (!(dummyFile.canRead() && dummyFile.canWrite())) {
        return false;
      }
    } catch (IOException e) {
      return false;
    } catch (SecurityException e) {
      return false;
    } finally {
      // The probe file is removed on every path, failures included.
      FileUtils.deleteQuietly(dummyFile);
    }
    return true;
  }

}
