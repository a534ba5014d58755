/*
 * Collects file hashes for a deployment tree and removes directories, either right away or in the
 * background. A queue consumed by a single low-priority daemon thread, started when the class is
 * first loaded, performs the background deletes; renameForDeletion feeds it and falls back to
 * deleting in place. The writable cache directory is computed once, on first request, and then
 * shared by every caller.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

public class RemotingHelper {
  private static final Logger log = LoggerFactory.getLogger("Remoting");
  /**
   * Evaluated once when the class loads, so later changes to the metadata file location are not
   * picked up.
   */
  private static final String homeDir = PluginConfig.getMetadataFile().getAbsolutePath();
  private static File cacheDir;
  /**
   * Unbounded queue, so adding never blocks; DeleteWorker takes entries one at a time in insertion
   * order.
   */
  static BlockingQueue<File> deleteQueue = new LinkedBlockingQueue<File>();

  static {
    // The background deleter therefore exists as soon as any static member of this class is first
    // used.
    startDeleteThread();
  }

  /**
   * Returns a map from each file path relative to dir, using forward slashes, to the MD5 hex of
   * its content; when classesOnly is true the WEB-INF filter is applied on every level.
   */
  public static Map<String, String> getHashes(File dir, boolean classesOnly) {
    StopWatch stopWatch = PerfTimer.start("RemotingHelper#getHashCodes");
    try {
      Map<String, String> hashes = new HashMap<String, String>();
      // A null filter makes listFiles return every entry.
      collectHashes(dir, dir, hashes, classesOnly ? new NonWebInfFilter() : null);
      return hashes;
    } finally {
      stopWatch.stop();
    }
  }

  private static void collectHashes(File root, File dir, Map<String, String> hashes, FileFilter filter) {
    if(!dir.isDirectory()) {
      throw new RuntimeException(dir + " is not a directory");
    }
    URI relativeURI = root.toURI();
    File[] files = dir.listFiles(filter);
    for(int i = 0; i < files.length; i++) {
      File file = files[i];
      if(file.isFile()) {
        // Relativizing against the root URI turns, for example, root /app/ and file /app/a
        // b/X.class into "a%20b/X.class", and the replace restores the space to give "a
        // b/X.class".
        hashes.put(relativeURI.relativize(file.toURI()).toString().replaceAll("%20", " "), HexDigestUtil.md5OfFile(file));
      } else if(file.isDirectory()) {
        collectHashes(root, file, hashes, filter);
      }
    }
  }

  public static void deleteDir(final File deploymentDir) {
    log.info("Trying to remove deploymentDir: {}", deploymentDir);
    StopWatch stopWatch = PerfTimer.start("RemotingHelper#deleteDir");
    try {
      // A failed recursive delete is only logged, so the rename fallback below still gets its
      // chance.
      try {
        FileHelper.deleteDirectory(deploymentDir, false);
      } catch(Exception e) {
        // just print the error, anyhow we must bring it down
        log.error(e);
      }
      if(deploymentDir.exists()) {
        log.info("Deleting dir failed. Trying to rename it");
        try {
          // createTempFile reserves a unique name; the file is then deleted so that name is free
          // to be a rename target.
          File tmpDir = File.createTempFile("jrebel", "$");
          if(tmpDir.delete())
            log.info("Deleted temp file {}", tmpDir);
          // If the rename also fails the caller gets a RuntimeException, so asynchronous callers
          // lose only that one directory.
          if(!deploymentDir.renameTo(tmpDir)) {
            log.info("Unable to rename deploymentDir");
            throw new RuntimeException("Unable to remove deploymentDir");
          }
          log.info("Successfully renamed deploymentDir to {} as a last resort", tmpDir);
        } catch(IOException e) {
          log.error(e);
          throw new RuntimeException("Unable to remove deploymentDir", e);
        }
      }
    } finally {
      stopWatch.stop();
    }
  }

  public static void scheduleDelete(File dir) {
    deleteQueue.add(dir);
  }

  /**
   * Renaming first frees the original path at once, so a new deployment can reuse it while the old
   * content is deleted in the background.
   */
  public static void renameForDeletion(final File dir) {
    log.info("Trying to rename dir '" + dir + "' and schedule for deletion");
    if(dir.exists()) {
      // The millisecond suffix keeps renamed copies apart, e.g. "deploy" becomes "deploy_remove_"
      // followed by the current millis.
      File dirToDelete = new File(dir.getParent(), dir.getName() + "_remove_" + System.currentTimeMillis());
      if(dir.renameTo(dirToDelete)) {
        scheduleDelete(dirToDelete);
        log.info("Dir '" + dir + "' renamed to '" + dirToDelete + "' and scheduled for removal");
      } else {
        log.info("Trying to rename dir '" + dir + "' to '" + dirToDelete + "' failed... retrying");
        // One retry after a one-second pause; an interrupt restores the flag and the retry still
        // runs.
        try {
          Thread.sleep(1000);
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if(dir.renameTo(dirToDelete)) {
          scheduleDelete(dirToDelete);
          log.info("Dir '" + dir + "' renamed to '" + dirToDelete + "' and scheduled for removal");
        } else {
          log.info("Trying to rename dir '" + dir + "' to '" + dirToDelete + "' failed... falling back to synchronous method");
          // Deletes on the calling thread, so this path can block and can throw.
          deleteDir(dir);
        }
      }
    }
  }

  /**
   * Lookup order is the executableCacheDir setting, then the cacheDir setting, then "cache" under
   * the metadata directory; synchronized so concurrent first calls compute it once.
   */
  public static synchronized File getCacheDir() {
    if(cacheDir == null) {
      cacheDir = cacheDirFromProperty("rebel.remoting.executableCacheDir");
      if(cacheDir == null) {
        cacheDir = cacheDirFromProperty("rebel.remoting.cacheDir");
      }
      if(cacheDir == null) {
        cacheDir = defaultCacheDir();
      }
      if(!FileUtil.canWriteToDir(cacheDir)) {
        throw new RuntimeException("Cannot write to JRebel Remoting cache directory '" + cacheDir.getAbsolutePath() + "'");
      }
    }
    return cacheDir;
  }

  private static File defaultCacheDir() {
    File dir = new File(homeDir, "cache");
    log.info("Using default cacheDir: " + dir);
    return dir;
  }

  private static File cacheDirFromProperty(String propName) {
    String cacheDirPath = PluginConfig.getSetting(propName, null);
    // An empty setting is treated the same as an unset one.
    if(cacheDirPath != null && cacheDirPath.length() > 0) {
      log.info("Using " + propName + ": " + cacheDirPath);
      // A relative path is resolved against the process working directory.
      return new File(cacheDirPath).getAbsoluteFile();
    }
    return null;
  }

  private static synchronized void startDeleteThread() {
    DeleteWorker worker = new DeleteWorker();
    Thread thread = new Thread(worker);
    // Daemon status keeps the endless delete loop from holding the JVM open at shutdown.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.setName("rebel-remotingHelper-async");
    thread.start();
  }
}
