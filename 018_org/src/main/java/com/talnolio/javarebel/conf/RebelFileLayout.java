package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

/**
 * Contains locations of several directories and files.
 * Also contains some methods for setup checks.
 */
public class RebelFileLayout {
  private static File baseDir;
  private static File metadataDir;

  /**
   * Holder class: its static block runs only on the first call to getPreferredMetaDataDir, not
   * when RebelFileLayout loads. This keeps the costly canWriteToDir probe off class load. It also
   * means metadataDir and baseDir are already set by the outer static block when it runs.
   */
  private static final class LazyMetaDataDir {
    static File preferredMetaDataDir;
    static {
      if (metadataDir != null && canWriteToDir(metadataDir)) {
        preferredMetaDataDir = metadataDir;
      } else {
        // Used when rebel.metadata.path is unset, or when it cannot be created or written.
        preferredMetaDataDir = baseDir;
      }
    }
  }

  static {
    baseDir = findBaseDir();
    metadataDir = toFile(System.getProperty("rebel.metadata.path"));
    // LazyMetaDataDir.preferredMetaDataDir will be initialized when getPreferredMetaDataDir() is first called
  }

  public static File getBaseDir() {
    return baseDir;
  }

  public static File getMetadaDir() {
    return metadataDir;
  }

  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();
    // The mkdirs result is not checked here; writability is checked separately by validateBaseDir.
    if (!baseDir.exists()) {
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static void validateBaseDir() {
    if (!baseDir.canWrite()) {
      String message = "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable, or specify another location by setting the REBEL_BASE system environment variable.";
      exit(String.format(message, baseDir.getAbsolutePath()));
    }
  }

  private static File getBaseDirLocation() {
    // Lookup order is the rebel.base system property, then the REBEL_BASE environment variable,
    // then ".jrebel" under user.home.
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
   * Selects the metadata dir.
   * <ul>
   *   <li> system property "rebel.metadata.path" can be used to set the preferred metadata dir</li>
   *   <li> if that directory is not writable (or does not exist / cannot be created) then fall back to the baseDir
   * </ul>
   */
  public static File getPreferredMetaDataDir() {
    return LazyMetaDataDir.preferredMetaDataDir;
  }

  private static File toFile(String path) {
    return path == null ? null : new File(path);
  }

  private static void exit(String message) {
    System.err.println(message);
    // Terminates the whole JVM with status 1.
    System.exit(1);
  }

  /**
   * Quite expensive: creates a temporary file in the dir and attempts to delete it ...
   */
  public static boolean canWriteToDir(File dir) {
    if (dir == null) return false;
    if (!dir.exists()) {
      if (!dir.mkdirs()) return false;
    }
    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) return false;
    // Suffix is the current millis mod 1000, so 0..999; 1234567 ms gives "permissions_check_567".
    String tempFileName = "permissions_check_" + (System.currentTimeMillis() % 1000);
    File tempFile = new File(dir, tempFileName);
    try {
      tempFile.createNewFile();
      return tempFile.canRead() && tempFile.canWrite();
    } catch (IOException e) {
      return false;
    } catch(SecurityException e) {
      return false;
    } finally {
      // Runs on every path, including after the return above, so the probe file is always
      // attempted to be removed.
      FileUtils.deleteQuietly(tempFile);
    }
  }
}
