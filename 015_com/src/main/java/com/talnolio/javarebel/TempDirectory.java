/*
 * Resolves, once at class initialization, the canonical directory for temporary files, and answers
 * whether a given file lies under it. A subdirectory named from the temp base name plus -temp is
 * placed under the first usable root, trying the user-configured temp directory, then the rebel
 * home, then a fallback directory. If none of them works, class initialization fails.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TempDirectory {
  private static final Logger logger = LoggerFactory.getLogger("Core");

  /**
   * Must stay declared before tempDir, because resolveTempDir reads it during static
   * initialization and would see null if it were declared below.
   */
  private static final String tempDirName = ConfigSettings.getTempBaseName() + "-temp";
  private static final File tempDir = resolveTempDir();

  public static File getTempDir() {
    return tempDir;
  }

  private static File createUserTempDir() {
    File dir = null;
    // Only the last path level is created, so a missing parent makes mkdir fail; the directory
    // check below then rejects the path and returns null, and resolution moves on to the next
    // root.
    if (PluginConfig.getTempDir() != null) {
      try {
        dir = new File(PluginConfig.getTempDir());
        if (!dir.exists()) {
          if (!dir.mkdir()) {
            logger.echo(PluginConfig.getTempDir() + " could not be created");
          }
        }

        if (!dir.isDirectory()) {
          logger.echo(PluginConfig.getTempDir() + " is not a directory");
          dir = null;
        } else if (!dir.canWrite()) {
          logger.echo(PluginConfig.getTempDir() + " is readonly");
          dir = null;
        } else {
          if (logger.isEnabled()) {
            logger.log("Using user temp directory : " + PluginConfig.getTempDir());
          }
        }
      } catch (Exception ex) {
        String s = "Could not find directory for temp files : " + PluginConfig.getTempDir();
        logger.echo(s);
        logger.log(s);
        dir = null;
      }
    }
    return dir;
  }

  private static File resolveTempDir() {
    File dir = createUserTempDir();
    if (dir != null) {
      dir = ensureDirectory(new File(dir, tempDirName));
    }
    if (dir == null) {
      File rebelHomeDir = RebelUtil.getRebelHomeDir();
      if (rebelHomeDir != null) {
        dir = ensureDirectory(new File(rebelHomeDir, tempDirName));
      }
    }
    if (dir == null) {
      File fallbackDir = ConfigSettings.getFallbackTempDir();
      if (fallbackDir != null) {
        dir = ensureDirectory(new File(fallbackDir, tempDirName));
      }
      if (dir == null) {
        throw new IllegalStateException("Could not find directory for temporary files.");
      }
    }
    try {
      return dir.getCanonicalFile();
    } catch (Throwable ex) {
      logger.error("Problem with: " + dir, ex);
      throw new IllegalStateException("Could not find directory for temporary files.");
    }
  }

  /**
   * Returns the existing directory.
   * Creates a new one if it did not exist before.
   */
  private static File ensureDirectory(File file) {
    if (file.exists()) return file; // we do not actually check if the file is a directory
    return mkdirsSafe(file) ? file : null;
  }

  private static boolean mkdirsSafe(File file) {
    try {
      return file.mkdirs();
    } catch (Exception ex) {
      return false;
    }
  }

  public static boolean isInTempDir(File file) {
    if (file == null) return false;
    String filePath = file.getPath();
    String tempDirPath = tempDir.getPath();
    // The raw path is tried first, without touching the disk; otherwise the canonical path is
    // compared, since tempDir is canonical while the given path may be relative or pass through
    // links.
    if (filePath.startsWith(tempDirPath)) {
      return true;
    }
    try {
      return file.getCanonicalPath().startsWith(tempDirPath);
    } catch (Throwable ex) {
      logger.error(ex);
      return false;
    }
  }
}
