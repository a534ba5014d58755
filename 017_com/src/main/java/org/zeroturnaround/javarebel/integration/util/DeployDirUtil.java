/*
 * Keeps a process-wide list of deployment directories and answers whether a file lies under one of
 * them. The register overloads turn URIs, URLs and File directories into a path string ending in
 * the file separator. The first path ever registered becomes the default directory, and registered
 * DeployDirListener instances are told about it once. deleteWithRetry deletes only files that
 * contains accepts and that exist.
 */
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

public class DeployDirUtil {
  private static final Logger log = LoggerFactory.getInstance();
  /**
   * Paths in registration order, guarded by the DeployDirUtil class lock; the first element is the
   * default dir.
   */
  private static final Collection paths = new ArrayList();
  private static final Collection listeners = Collections.synchronizedCollection(new ArrayList());

  public static void register(URI uris[]) throws MalformedURLException {
    if (uris == null || uris.length == 0) {
      return;
    }
    for (int i = 0; i < uris.length; i++) {
      register(uris[i]);
    }
  }

  public static void register(URI uri) throws MalformedURLException {
    if (uri == null) {
      return;
    }
    register(uri.toURL());
  }

  public static void register(URL url) {
    if (url == null) {
      return;
    }
    try {
      // Conversion failures are logged rather than thrown.
      register(ResourceUtils.getFile(url).getPath());
    } catch (Exception exc) {
      LoggerFactory.getInstance().error(exc);
    }
  }

  public static void register(File dir) {
    if (dir == null) {
      return;
    }
    try {
      // assert it really is a directory
      if (!dir.isDirectory()) {
        // Thrown only to reach the shared catch, so a non-directory is logged and skipped.
        throw new IOException("Not a directory: " + dir);
      }
      register(dir.getPath());
    } catch (Exception exc) {
      log.error(exc);
    }
  }

  private static void register(String path) {
    try {

      // make sure it ends with a file separator
      if (!path.endsWith(File.separator)) {
        path += File.separator;
      }
      doRegister(path);
      log.log("Registered deployment dir: " + path);
    } catch (Exception exc) {
      log.error(exc);
    }
  }

  private static void doRegister(String path) {
    File fireDefaultUpdateFile = null;
    synchronized (DeployDirUtil.class) {
      // Only the first registration fires the default-dir event; duplicate paths are still
      // appended.
      if (paths.isEmpty()) {
        fireDefaultUpdateFile = new File(path);
      }
      paths.add(path);
    }
    // Listeners are called outside the lock.
    if (fireDefaultUpdateFile != null) {
      fireDefaultDirUpdate(fireDefaultUpdateFile);
    }
  }

  public static boolean contains(File f) {
    return contains(f.getPath());
  }

  private static synchronized boolean contains(String path) {
    Iterator iter = paths.iterator();
    while (iter.hasNext()) {
      String in = (String) iter.next();
      // No canonicalisation is done, so the file's path must be spelled with the same prefix as
      // the registered path.
      if (path.startsWith(in)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delete a file from a deployment directory.
   *
   * @param f
   *            to be deleted.
   * @return true if file was deleted, false if file wasn't registered to any deployment director or
   *         it didn't exist.
   * @throws Exception
   *             was raised from delete operation.
   */
  public static boolean delete(File f) throws Exception {
    return deleteWithRetry(f, 1, 0);
  }

  public static boolean deleteWithRetry(File f, int maxTries, int delay) throws Exception {
    if (!contains(f)) {
      log.log("Skipping deleting of '" + f + "' - not under a deployment dir.");
      return false;
    }
    if (!f.exists()) {
      log.log("Skipping deleting of '" + f + "' - file not found.");
      return false;
    }

    // With maxTries 3 and delay 100, up to three attempts are made, with 100 ms sleeps after the
    // first two failures; the third failure is logged and rethrown.
    int tries = 0;
    while (tries < maxTries) {

      try {
        FileUtil.forceDelete(f);
        // At this point tries equals the number of failed attempts before this success.
        if (tries > 0)
          log.echo("Successfully deleted " + f + " after " + tries + " failed attempts");
        break;
      } catch (IOException ex) {
        if (tries == maxTries - 1) {
          log.error(ex);
          throw ex;
        }
        log.echo("Failed to delete " + f + " on attempt #" + (tries + 1) + ": " + ex);
        Thread.sleep(delay);
      }
      tries++;
    }
    return true;
  }

  public static synchronized File getDefaultDir() {
    Iterator iter = paths.iterator();
    if (!iter.hasNext()) {
      return null;
    }
    return new File((String) iter.next());
  }

  public static void addListener(DeployDirListener listener) {
    listeners.add(listener);
  }

  private static void fireDefaultDirUpdate(File f) {
    // Iterates a snapshot so listeners added meanwhile do not disturb the loop; one failing
    // listener does not stop the others.
    Object[] copy = listeners.toArray();
    for (int i = 0; i < copy.length; i++) {
      DeployDirListener l = (DeployDirListener) copy[i];
      try {
        l.onDefaultDirUpdate(f);
      } catch (Throwable t) {
        final String msg = "An error occured in an deploy dir listener while handling default dir update event:";
        log.log(msg);
        log.error(t);
      }
    }
  }

}
