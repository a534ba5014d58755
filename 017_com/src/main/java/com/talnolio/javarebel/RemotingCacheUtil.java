/*
 * Filesystem helpers for remoting: hashDirectory walks a directory tree and maps each file's path
 * relative to the root onto a hex hash of its full contents, optionally skipping WEB-INF/classes
 * and WEB-INF/lib. deleteDeploymentDir removes a directory, falling back to moving it to a temp
 * name. getCacheDir resolves the cache root from two configuration properties, or else from the
 * user's rebel home plus "cache", keeping only that default in a static field.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RemotingCacheUtil {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
  private static final String homeDir = RebelFeatures.getUserRebelHome().getAbsolutePath();
  /**
   * Holds only the default directory; configured paths are re-read on every call.
   */
  private static File cacheDir;

  public static Map hashDirectory(File dir, boolean ignoreWebinf) throws IOException {
    Map hashes = new HashMap();
    // A null filter makes listFiles return every child.
    FileFilter filter = ignoreWebinf ? new WebInfFileFilter(null) : null;
    collectHashes(dir, dir, hashes, filter);
    return hashes;
  }

  private static void collectHashes(File rootDir, File dir, Map hashes, FileFilter filter) throws IOException {
    if (!dir.isDirectory()) {
      throw new RuntimeException(dir + " is not a directory");
    }
    URI rootURI = rootDir.toURI();
    File[] children = dir.listFiles(filter);
    for (int i = 0, len = children.length; i < len; i++) {
      File child = children[i];
      if (child.isFile()) {
        // Relativizing against the root URI gives forward-slash paths such as "sub/a.txt"; only
        // the "%20" escape is turned back into a space, so "my file.txt" maps to "my file.txt"
        // while other escapes stay encoded.
        String path = rootURI.relativize(child.toURI()).toString();
        path = path.replaceAll("%20", " ");
        hashes.put(path, hashFile(child));
      }
      else if (child.isDirectory()) {
        // Recursion keeps the original root so every key stays relative to it, not to the current
        // subdirectory.
        collectHashes(rootDir, child, hashes, filter);
      }
    }
  }

  /**
   * Reads the whole file into memory before hashing, timed under the "RemotingHelper#getHash"
   * stopwatch.
   */
  private static String hashFile(File file) throws IOException {
    PerfTimer stopwatch = PerfTimer.createStopWatch("RemotingHelper#getHash");
    try {
      String s = HashUtil.hashHex(FileUtil2.readFileBytes(file));
      return s;
    } finally {
      if (stopwatch != null) {
        stopwatch.stop();
      }
    }
  }

  public static void deleteDeploymentDir(File dir) {
    log.log("Trying to remove deploymentDir: " + dir);
    PerfTimer stopwatch = PerfTimer.createStopWatch("RemotingHelper#deleteDir");
    try {
      // try to delete dir

      try {
        // Failures are logged rather than thrown so the existence check below decides whether a
        // fallback is needed.
        FileUtil.deleteDirectoryTree(dir, false);
      } catch (Exception ex) {
        log.error(ex);
      }

      if (dir.exists()) {
        // deleting failed, try to rename it instead
        log.log("Deleting dir failed. Trying to rename it");
        try {
          // createTempFile reserves a unique name; deleting it frees that path so the directory
          // can be renamed onto it.
          File tmpFile = File.createTempFile("jrebel", "$");
          tmpFile.delete();
          if (dir.renameTo(tmpFile)) {
            log.log("Successfully renamed deploymentDir to " + tmpFile + " as a last resort");
          } else {
            log.log("Unable to rename deploymentDir");
            // Reaching here means both deletion and renaming failed; the caller gets an unchecked
            // exception.
            throw new RuntimeException("Unable to remove deploymentDir");
          }
        } catch (IOException ex) {
          log.error(ex);
          throw new RuntimeException("Unable to remove deploymentDir", ex);
        }
      }
    } finally {
      if (stopwatch != null) stopwatch.stop();
    }
  }

  public static File getCacheDir() {
    // return cached version if already created
    if (cacheDir != null) {
      return cacheDir;
    }

    // The executable cache property is checked first and wins over rebel.remoting.cacheDir when
    // both are set and non-empty.
    String dir = ConfigValues.getPropertyOrDefault("rebel.remoting.executableCacheDir", null);
    if (dir != null && dir.length() > 0) {
      log.log("Using rebel.remoting.executableCacheDir: " + dir);
      return new File(dir).getAbsoluteFile();
    }

    // if a cache directory path is configured, use it instead
    dir = ConfigValues.getPropertyOrDefault("rebel.remoting.cacheDir", null);
    if (dir != null && dir.length() > 0) {
      log.log("Using rebel.remoting.cacheDir: " + dir);
      return new File(dir).getAbsoluteFile();
    }

    // or else create the default directory
    if (homeDir == null || homeDir.length() == 0) {
      throw new RuntimeException("Failed to detect ${user.home}");
    }
    File defaultDir = new File(homeDir, "cache");
    log.log("Using default cacheDir: " + defaultDir);
    // cache the result
    cacheDir = defaultDir;
    return cacheDir;
  }
}
