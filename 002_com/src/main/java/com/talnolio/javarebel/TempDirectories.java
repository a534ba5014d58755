/*
 * Picks, once during class initialization, a product-specific -temp subdirectory for temporary
 * files, and answers whether a file lies under it. Candidates are tried in order: the configured
 * temp directory, the metadata location, then the agent jar's directory. The first whose
 * subdirectory exists or can be created wins and is made canonical. If none works, the initializer
 * throws IllegalStateException.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TempDirectories {

  private static final Logger log = LoggerFactory.getLogger("Core");

  /**
   * Must stay declared above TEMP_DIR: static fields initialize in order, and chooseTempDir reads
   * this name.
   */
  private static final String TEMP_DIR_NAME = PluginConfig.getProductId() + "-temp";

  private static final File TEMP_DIR = chooseTempDir();

  public static File getTempDir() {
    return TEMP_DIR;
  }

  private static File findUserTempDir() {
    if (PluginConfig.getTempDir() == null) {
      return null;
    }
    File tempDir = new File(PluginConfig.getTempDir());
    try {
      if (!tempDir.exists()) {
        // A failed mkdirs is only logged; the isDirectory check below then rejects the path.
        if (!tempDir.mkdirs()) {
          log.errorEcho("{} could not be created", tempDir);
        }
      }
      if (!tempDir.isDirectory()) {
        log.errorEcho("{} is not a directory", tempDir);
        return null;
      }
      if (!tempDir.canWrite()) {
        log.errorEcho("{} is readonly", tempDir);
        return null;
      }
      log.info("Using user temp directory : {}", tempDir);
      return tempDir;
    } catch (Exception e) {
      log.errorEcho("Could not find directory for temp files : " + PluginConfig.getTempDir());
      log.error(e);
      return null;
    }
  }

  private static File chooseTempDir() {
    File dir;

    dir = ensureSubdir(findUserTempDir());
    if (dir == null) {
      dir = ensureSubdir(PluginConfig.getMetadataFile());
    }
    if (dir == null) {
      dir = ensureSubdir(ClassPathUtil.getRebelJarPath().getParentFile());
    }

    if (dir == null) {
      throw new IllegalStateException("Could not find directory for temporary files.");
    }

    try {
      dir = dir.getCanonicalFile();
    } catch (Throwable e) {
      log.error("Problem with: " + dir, e);
      throw new  IllegalStateException("Could not find directory for temporary files.");
    }

    return dir;
  }

  private static File ensureSubdir(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return null;
    }

    File subdir = new File(dir, TEMP_DIR_NAME);
    subdir.mkdirs();
    return (subdir.isDirectory() ? subdir : null);
  }

  public static boolean isInTempDir(File file) {
    if (file == null) {
      return false;
    }
    String path = file.getPath();
    String tempPath = TEMP_DIR.getPath();
    // A plain path prefix check comes first to skip the canonical path lookup, which touches the
    // file system.
    if (path.startsWith(tempPath)) {
      // quick success
      return true;
    }

    try {
      return file.getCanonicalPath().startsWith(tempPath);
    } catch (Throwable e) {
      log.error(e);
      return false;
    }
  }
}
