/*
 * Static utilities for remoting. hashFiles walks a directory tree and maps each file's
 * root-relative path to its MD5 hex digest, optionally skipping WEB-INF/classes and WEB-INF/lib.
 * deleteDeploymentDir removes a directory and, if that fails, renames it aside. getCacheDir
 * chooses the cache root from properties or from the environment's home directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RemotingHelper {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Read once at class load and used only for the default cache directory.
   */
  private static final String userHome = RebelEnvironment.getHomeDir().getAbsolutePath();

  /**
   * Holds only the default cache directory; directories given by a property are never stored here.
   */
  private static File cacheDir;

  private RemotingHelper() {
  }

  /**
   * Keys are relative to rootDir, with forward slashes and %20 turned back into spaces, e.g.
   * WEB-INF/web.xml. In war mode WebInfFileFilter applies at every level, so excluded directories
   * are not descended into.
   */
  public static Map<String, String> hashFiles(File rootDir, boolean isWar) throws IOException {
    Map<String, String> fileHashes = new HashMap<String, String>();

    FileFilter filter = null;
    if (isWar) {
      filter = new WebInfFileFilter();
    }

    hashFilesInto(rootDir, rootDir, fileHashes, filter);

    return fileHashes;
  }

  private static void hashFilesInto(File rootDir, File baseDir, Map<String, String> fileHashes, FileFilter filter) throws IOException {
    // listFiles returns null for a non-directory, so this check guards the loop below.
    if (!baseDir.isDirectory()) {
      throw new RuntimeException(baseDir + " is not a directory");
    }

    URI rootURI = rootDir.toURI();
    File[] files = baseDir.listFiles(filter);
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isFile()) {
        URI relativeURI = rootURI.relativize(file.toURI());
        String name = relativeURI.toString().replaceAll("%20", " ");
        String hash = computeHash(file);
        fileHashes.put(name, hash);
      } else if (file.isDirectory()) {
        hashFilesInto(rootDir, file, fileHashes, filter);
      }
    }
  }

  /**
   * Reads the whole file into memory before digesting it; the timer, if any, stops even when
   * reading fails.
   */
  private static String computeHash(File file) throws IOException {
    PerfTimer timer = PerfTimer.createStopWatch("RemotingHelper#getHash");
    try {
      byte[] bytes = FileCleaner.readFileBytes(file);
      try {
        return HashUtils.toHexString(MessageDigest.getInstance("MD5").digest(bytes));
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Errors from the delete are only logged. If the directory still exists, it is renamed to a
   * fresh temp name as a last resort. A failed rename, or a failed temp-file creation, throws
   * RuntimeException.
   */
  public static void deleteDeploymentDir(File deploymentDir) {
    logger.log("Trying to remove deploymentDir: " + deploymentDir);
    PerfTimer timer = PerfTimer.createStopWatch("RemotingHelper#deleteDir");
    try {
      try {
        FileUtils2.deleteDirectory(deploymentDir, false);
      } catch (Exception e) {
        // Ignore this for now...
        logger.error(e);
      }

      if (deploymentDir.exists()) {
        logger.log("Deleting dir failed. Trying to rename it");
        try {
          // createTempFile reserves a unique name; deleting that file frees the name for the
          // rename.
          File tempDir = File.createTempFile("jrebel", "$");
          tempDir.delete();
          if (deploymentDir.renameTo(tempDir) == false) {
            logger.log("Unable to rename deploymentDir");
            throw new RuntimeException("Unable to remove deploymentDir");
          } else {
            logger.log("Successfully renamed deploymentDir to " + tempDir + " as a last resort");
          }
        } catch (IOException e) {
          logger.error(e);
          throw new RuntimeException("Unable to remove deploymentDir", e);
        }
      }
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Returns the remoting cache directory.
   * The default one is computed once and cached.
   */
  public static File getCacheDir() {
    // Lookup order is executableCacheDir, then cacheDir, then home/cache. Only the last is stored,
    // so the two properties are read again on every call. An empty or missing home path throws.
    if (cacheDir == null) {
      String executableCacheDir = PropertyReader.getPropertyOrDefault("rebel.remoting.executableCacheDir", null);
      if (executableCacheDir != null && executableCacheDir.length() > 0) {
        logger.log("Using rebel.remoting.executableCacheDir: " + executableCacheDir);
        return new File(executableCacheDir).getAbsoluteFile();
      }

      String property = PropertyReader.getPropertyOrDefault("rebel.remoting.cacheDir", null);
      if (property != null && property.length() > 0) {
        logger.log("Using rebel.remoting.cacheDir: " + property);
        return new File(property).getAbsoluteFile();
      } else {
        if (userHome == null || userHome.length() == 0) {
          throw new RuntimeException("Failed to detect ${user.home}");
        }

        File f = new File(userHome, "cache");
        logger.log("Using default cacheDir: " + f);
        cacheDir = f;
      }
    }
    return cacheDir;
  }
}
