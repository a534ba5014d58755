/*
 * Picks one writable directory for temporary files when the class initializes, and exposes it
 * through getTempDir and isInTempDir. resolveTempDir tries a tempDirName subdirectory of three
 * places in order: the user-configured temp directory, the folder holding the rebel jar, and
 * RebelConfig's writable directory. It creates the subdirectory when needed. If every candidate
 * fails, class initialization throws IllegalStateException; otherwise the chosen path is made
 * canonical.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TempDirectory {

  private static final Logger logger = LoggerFactory.getLogger("Core");
  private static final String tempDirName = RebelConfig.getSpecificationTitle2() + "-temp";
  /**
   * Declared after logger and tempDirName because static fields initialize in order and
   * resolveTempDir uses both.
   */
  private static final File tempDir = resolveTempDir();
  
  public static File getTempDir() {
    return tempDir;
  }

  private static File findUserTempDir() {
    File userTempDir = null;  
    if (RebelConfig.getTempDir() != null) {
      try {
        userTempDir = new File(RebelConfig.getTempDir());
        if (!userTempDir.exists()) {
          // Only the last path element is created here; if a parent is missing, mkdir fails and
          // the isDirectory check below rejects the path.
          userTempDir.mkdir();
        }
        if (!userTempDir.isDirectory()) {
          logger.echo(RebelConfig.getTempDir() + " is not a directory");
          userTempDir = null;
        } else if (!userTempDir.canWrite()) {
          logger.echo(RebelConfig.getTempDir() + " is readonly");
          userTempDir = null;
        } else {
          if (logger.isEnabled()) {
            logger.log("Using user temp directory : " + RebelConfig.getTempDir());
          }
        }
      } catch (Exception e) {
        String s = "Could not find directory for temp files : " + RebelConfig.getTempDir();
        logger.echo(s);
        logger.log(s);
        // Any exception during these checks also ends in null, which lets resolveTempDir move on
        // to the next candidate.
        userTempDir = null;
      }
    }
    return userTempDir;
  }

  private static File resolveTempDir() {
    File tmp = null;  
    // user configured temp directory
    File userTempDir = findUserTempDir();
    if (userTempDir != null) {
      tmp = new File(userTempDir, tempDirName);
      tmp = ensureDirectory(tmp);
    }
  
    // next to the rebel jar
    if (tmp == null) {
      File rebelJarPath = RebelUtils.getRebelJarPath();
      if (rebelJarPath != null) {
        File rebelHome = rebelJarPath.getParentFile();
        if (rebelHome != null) {
          tmp = new File(rebelHome, tempDirName);
          tmp = ensureDirectory(tmp);
        }
      }
    }
    
    // writable fallback directory
    if (tmp == null) {
      File writableDir = RebelConfig.getWritableDir();
      if (writableDir != null) {
        tmp = new File(writableDir, tempDirName);
        tmp = ensureDirectory(tmp);
      }  
      if (tmp == null) {
        throw new IllegalStateException("Could not find directory for temporary files.");
      }
    }
    
    try {
      tmp = tmp.getCanonicalFile();
    } catch (Throwable e) {
      logger.error("Problem with: " + tmp, e);
      throw new IllegalStateException("Could not find directory for temporary files.");
    }
    return tmp;
  }

  private static File ensureDirectory(File tempDir) {
    if (tempDir.exists()) {
      return tempDir;
    } else {
      // Returns null when mkdirs fails, which resolveTempDir reads as a signal to try the next
      // location.
      return makeDirectories(tempDir) ? tempDir : null;
    }
  }

  private static boolean makeDirectories(File tempDir) {
    boolean created;
    try {
      // A SecurityException or any other exception from mkdirs counts as not created.
      created = tempDir.mkdirs();
    } catch (Exception e) {
      created = false;
    }
    return created;
  }

  public static boolean isInTempDir(File f) {
    if (f == null) {
      return false;
    }
    // check the plain path first, fall back to the canonical path
    String path = f.getPath();
    String rootPath = tempDir.getPath();
    // The cheap string check runs first; the canonical path is computed only when it fails, for
    // example for a relative path.
    if (path.startsWith(rootPath)) {
      return true;
    }
    try {
      return f.getCanonicalPath().startsWith(rootPath);
    } catch (Throwable t) {
      logger.error(t);
      return false;
    }
  }
  
}
