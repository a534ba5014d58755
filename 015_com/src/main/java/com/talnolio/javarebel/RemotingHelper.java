/*
 * Static helpers for the remoting cache: they resolve the cache root once, hash directory trees
 * into maps from relative path to MD5, and remove directories. Removal first renames the target to
 * a "_remove_" name and queues it on the shared WaitingQueue, where the daemon DeletionWorker
 * thread started by the static initializer deletes it. When renaming fails twice, the directory is
 * deleted synchronously, and as a last resort it is renamed into a temp-file path.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

class RemotingHelper {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Absolute path of the metadata file, used as the parent of the default "cache" folder.
   */
  private static final String userHome = PluginConfig.getMetadataFile().getAbsolutePath();
  private static File cacheDir;
  // Directories waiting for asynchronous deletion.
  static WaitingQueue<File> deletionQueue = new WaitingQueue<File>();

  static {
    // Start the worker for deletion of old caches. The thread is a daemon.
    startDeletionThread();
  }

  public static Map<String, String> getHashCodes(File rootDir, boolean excludeWebInf) throws IOException {
    StopWatch sw = PerfTimer.start("RemotingHelper#getHashCodes");
    try {
      Map<String, String> hashes = new HashMap<String, String>();
      // A null filter makes listFiles accept every entry.
      FileFilter filter = excludeWebInf ? new ExcludeWebInfFilter() : null;
      collectHashes(rootDir, rootDir, hashes, filter);
      return hashes;
    } finally {
      sw.stop();
    }
  }

  private static void collectHashes(File rootDir, File dir, Map<String, String> hashes,
                                    FileFilter filter) throws IOException {
    if (!dir.isDirectory()) {
      throw new RuntimeException(dir + " is not a directory");
    }

    // Every key is relative to the top root, even during recursion.
    URI root = rootDir.toURI();
    File[] files = dir.listFiles(filter);
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isFile()) {
        // Example: root /d/ and file /d/a b/x.txt relativize to "a%20b/x.txt", which becomes "a
        // b/x.txt"; only %20 is decoded, and other escapes stay as they are.
        String key = root.relativize(file.toURI()).toString().replaceAll("%20", " ");
        hashes.put(key, getHash(file));
      } else if (file.isDirectory()) {
        collectHashes(rootDir, file, hashes, filter);
      }
    }
  }

  public static String getHash(File file) throws IOException {
    StopWatch sw = PerfTimer.start("RemotingHelper#getHash");
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      // The whole file is read into memory before the MD5 hex is computed; the stream is closed in
      // finally.
      return HexDigestUtil.md5Hex(StreamUtil.readFully(in));
    } finally {
      sw.stop();
      if (in != null) in.close();
    }
  }

  public static void deleteDir(File dir) {
    logger.info("Trying to remove deploymentDir: {}", dir);
    StopWatch sw = PerfTimer.start("RemotingHelper#deleteDir");
    try {
      try {
        // Deletion errors are only logged; whether the directory still exists decides what happens
        // next.
        FileHelper.deleteDirectory(dir, false);
      } catch (Exception e) {
        logger.error(e);
      }
      if (dir.exists()) {
        logger.info("Deleting dir failed. Trying to rename it");
        try {
          // Creating and then deleting a temp file reserves a unique path to rename the directory
          // to.
          File temp = File.createTempFile("jrebel", "$");
          if (temp.delete()) {
            logger.info("Deleted temp file {}", temp);
          }
          // If this last rename fails, the RuntimeException reaches the caller, including
          // renameForDeletion's synchronous fallback.
          if (!dir.renameTo(temp)) {
            logger.info("Unable to rename deploymentDir");
            throw new RuntimeException("Unable to remove deploymentDir");
          }
          logger.info("Successfully renamed deploymentDir to {} as a last resort", temp);
        } catch (IOException e) {
          logger.error(e);
          throw new RuntimeException("Unable to remove deploymentDir", e);
        }
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Schedule some directory/file for deletion. Does not check if given file/dir is in use.
   */
  public static void scheduleDeletion(File dir) {
    deletionQueue.add(dir);
  }


  /**
   * Rename file and schedule it for deletion.
   */
  public static void renameForDeletion(File file) {
    logger.info("Trying to rename dir '" + file + "' and schedule for deletion");
    if (file.exists()) {
      // Example: a folder named deployment becomes deployment_remove_ followed by the current
      // millis, in the same parent, which frees the original name at once for a new folder.
      File target = new File(file.getParent(), file.getName() + "_remove_" + System.currentTimeMillis());
      if (file.renameTo(target)) {
        scheduleDeletion(target);
        logger.info("Dir '" + file + "' renamed to '" + target + "' and scheduled for removal");
      } else {
        // Attempt to retry
        logger.info("Trying to rename dir '" + file + "' to '" + target + "' failed... retrying");
        try {
          // One retry after a second; an interrupt restores the flag and the retry still happens.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if (file.renameTo(target)) {
          scheduleDeletion(target);
          logger.info("Dir '" + file + "' renamed to '" + target + "' and scheduled for removal");
        } else {
          logger.info("Trying to rename dir '" + file + "' to '" +
                  target + "' failed... falling back to synchronous method");
          // The original path is deleted on the calling thread.
          deleteDir(file);
        }
      }
    }
  }

  public static synchronized File getCacheDir() {
    // Resolved once per JVM under the class lock: the executable-cache property first, then the
    // cache property, then the default. Writability is checked only on this first resolution.
    if (cacheDir == null) {
      // Absolute path, we expect a cache per application and not that cacheDir changes for JVM lifetime
      cacheDir = cacheDirFromProperty("rebel.remoting.executableCacheDir");
      if (cacheDir == null) {
        cacheDir = cacheDirFromProperty("rebel.remoting.cacheDir");
      }
      if (cacheDir == null) {
        cacheDir = defaultCacheDir();
      }
      if (!FileUtil.canWriteToDir(cacheDir)) {
        throw new RuntimeException("Cannot write to JRebel Remoting cache directory '" + cacheDir.getAbsolutePath() + "'");
      }
    }
    return cacheDir;
  }

  private static File defaultCacheDir() {
    File cacheDir = new File(userHome, "cache");
    logger.info("Using default cacheDir: " + cacheDir);
    return cacheDir;
  }

  private static File cacheDirFromProperty(String propName) {
    String name = PluginConfig.getSetting(propName, null);
    // An empty setting counts as unset.
    if (name != null && name.length() > 0) {
      logger.info("Using " + propName + ": " + name);
      return (new File(name)).getAbsoluteFile();
    }
    return null;
  }

  private static synchronized void startDeletionThread() {
    Runnable worker = new DeletionWorker();
    Thread helper = new Thread(worker);
    // A daemon thread does not keep the JVM running; minimum priority keeps deletion in the
    // background.
    helper.setDaemon(true);
    helper.setPriority(Thread.MIN_PRIORITY);
    helper.setName("rebel-remotingHelper-async");
    helper.start();
  }


}
