package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Utility class that allows to register deployment directories where certain
 * operations are possible and check if a file can be deleted or not.
 *
 */
public class DeployDirUtil {

  /**
   * Shares the factory logger; register(URL) asks the factory again, which comes to the same thing
   * only if getInstance returns one shared logger.
   */
  private static final Logger log = org.zeroturnaround.javarebel.LoggerFactory.getInstance();

  /**
   * Every entry ends with File.separator, so the prefix test in contains cannot match a sibling:
   * "/srv/deploy2/x" is not under "/srv/deploy/". Guarded by the class lock; duplicates are kept.
   */
  private static final Collection<String> paths = new ArrayList<String>();

  /**
   * fireDefaultDirUpdate iterates a snapshot of this, so listeners can be added while an event is
   * being delivered.
   */
  private static final Collection<DeployDirListener> listeners = Collections.synchronizedCollection(new ArrayList<DeployDirListener>());

  /**
   * Registers an array of URIs as deployment directories where delete operations
   * are possible
   */
  public static void register(URI[] uris) throws MalformedURLException {
    // A null or empty array registers nothing and fires no event.
    if (uris == null || uris.length == 0) {
      return;
    }
    for (int i = 0; i < uris.length; i++) {
      register(uris[i]);
    }
  }

  /**
   * Registers an URI as a deployment dir where delete operations are possible
   */
  public static void register(URI uri) throws MalformedURLException {
    if (uri == null) {
      return;
    }
    register(uri.toURL());
  }

  /**
   * Registers an URL as a deployment dir where delete operations are possible
   */
  public static void register(URL url) {
    if (url == null) {
      return;
    }
    try {
      register(ResourceUtils.getFile(url).getPath());
    } catch (Exception e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  /**
   * Registers a file as a deployment dir where delete operations are possible
   */
  public static void register(File file) {
    if (file == null) {
      return;
    }
    try {
      if (!file.isDirectory()) {
        throw new IOException("Not a directory: " + file);
      }
      register(file.getPath());
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Registers a string as one path where delete operations are possible
   */
  private static void register(String path) {
    try {
      // Adding file separator to simplify comparison
      if (!path.endsWith(File.separator)) {
        // "/srv/deploy" becomes "/srv/deploy/"; a path already ending in the separator is kept as
        // is.
        path = path + File.separator;
      }
      doRegister(path);
      log.log("Registered deployment dir: " + path);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Do the actual registration
   */
  private static void doRegister(String path) {
    // Only the first registration ever sets the default dir, matching getDefaultDir, which returns
    // the first entry. Listeners are called after the lock is released.
    File fileToBeNotifiedAbout = null;

    synchronized (DeployDirUtil.class) {
      if (paths.isEmpty()) {
        fileToBeNotifiedAbout = new File(path);
      }
      paths.add(path);
    }

    if (fileToBeNotifiedAbout != null) {
      fireDefaultDirUpdate(fileToBeNotifiedAbout);
    }
  }

  /**
   * Checks if a file is inside of a registered deployment directory
   */
  public static boolean contains(File file) {
    String path = file.getPath();
    return contains(path);
  }

  /**
   * Checks if a path is under one of the registered deployment directories
   */
  synchronized private static boolean contains(String path) {
    // Paths are compared as written, without normalizing: a registered directory itself
    // ("/srv/deploy") is not under "/srv/deploy/", and relative or ".." paths only match the same
    // spelling.
    for (String p : paths) {
      if (path.startsWith(p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if a file is inside of a regsitered deployment directory and if so,
   * it deletes it
   */
  public static boolean delete(File file) throws Exception {
    return deleteWithRetry(file, 1, 0);
  }

  /**
   * Checks if a file is inside of a regsitered deployment directory and if so,
   * it deletes it
   *
   * @param retryRetries
   *        how many times we should try (minimum 1)
   * @param retryInterval
   *        how long to wait between the attempts (ms)
   */
  public static boolean deleteWithRetry(File file, int retryRetries, int retryInterval) throws Exception {
    // Returns false when nothing was deleted, either because the file is outside all deployment
    // dirs or because it does not exist.
    if (!contains(file)) {
      log.log("Skipping deleting of '" + file + "' - not under a deployment dir.");
      return false;
    }

    if (!file.exists()) {
      log.log("Skipping deleting of '" + file + "' - file not found.");
      return false;
    }

    // Makes at most retryRetries attempts; callers must pass at least 1 for any delete to happen.
    for (int i = 0; i < retryRetries; i++) {
      try {
        FileUtil.forceDelete(file);
        // i here equals the number of failed attempts before this success.
        if (i > 0) {
          log.echo("Successfully deleted " + file + " after " + i + " failed attempts");
        }
      } catch (IOException e) {
        // Only the last failure is rethrown. Earlier ones are logged and followed by a pause: 3
        // tries at 500 ms wait up to 1 s in all.
        if (i == retryRetries - 1) {
          log.error(e);
          throw e;
        }
        log.echo("Failed to delete " + file + " on attempt #" + (i + 1) + ": " + e);
        Thread.sleep(retryInterval);
        continue;
      }
      break;
    }
    return true;
  }

  /**
   * Returns one of the (any) deployment directories.
   */
  synchronized public static File getDefaultDir() {
    // With an ArrayList this is the first directory registered.
    Iterator<String> iterator = paths.iterator();
    if (!iterator.hasNext()) {
      return null;
    }
    return new File(iterator.next());
  }

  public static void addListener(DeployDirListener listener) {
    listeners.add(listener);
  }

  /**
   * Notifies all listeners that the default directory has been updated. No
   * exceptions are propagated.
   */
  private static void fireDefaultDirUpdate(File file) {
    // A listener that throws is logged and does not stop the others.
    Object listenerArr[] = listeners.toArray();
    for (int i = 0; i < listenerArr.length; i++) {
      try {
        ((DeployDirListener) listenerArr[i]).onDefaultDirUpdate(file);
      } catch (Throwable e) {
        log.log("An error occured in an deploy dir listener while handling default dir update event:");
        log.error(e);
      }
    }
  }

  public static interface DeployDirListener {
    public void onDefaultDirUpdate(File dir);
  }

}
