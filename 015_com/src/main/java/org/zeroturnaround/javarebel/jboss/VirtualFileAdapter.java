/*
 * Adapts JBoss VFS URLs to JrVirtualFile and keeps a shared, synchronized map from mount locations
 * to archive names. getVirtualFileAdapter opens a connection for the URL and, if its class is the
 * JBoss VirtualFileURLConnection, reads the connection's "file" field through
 * VirtualFileURLConnectionFieldCache and returns it as a JrVirtualFile. Any other connection class
 * makes it throw. isVfsURL makes the same class check without throwing, and also requires the
 * "vfs" protocol.
 */
package org.zeroturnaround.javarebel.jboss;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class VirtualFileAdapter {

  private static Logger jrLogger = LoggerFactory.getLogger("VirtualFileAdapter");

  /**
   * Archive names keyed by the location they are mounted to.
   */
  private static final Map<String, String> archivesByMounts = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Collect mounts to use it further in getArchiveForMounts
   */
  public static void addArchivesByMounts(String mountName, String archiveName){
    jrLogger.trace("{} mounted to location {}", archiveName, mountName);
    archivesByMounts.put(mountName, archiveName);
  }

  /**
   * Returns null for a mount that addArchivesByMounts never recorded.
   */
  public static String getArchiveForMounts(String mountName){
    return archivesByMounts.get(mountName);
  }

  public static JrVirtualFile getVirtualFileAdapter(final URL url) throws Exception {
    final URLConnection connection = url.openConnection();
    if (isVirtualFileURLConnection(connection)) {
      // The field value is cast directly, so a value that does not implement JrVirtualFile throws
      // ClassCastException.
      return (JrVirtualFile) VirtualFileURLConnectionFieldCache.getInstance(connection.getClass()).file.get(connection);
    }
    throw new IllegalArgumentException("connection is an instance of an unsupported class: " + connection.getClass());
  }

  private static boolean isVirtualFileURLConnection(URLConnection connection) {
    if (connection == null) {
      return false;
    }
    // Matches the exact class name, so subclasses of that connection class are rejected.
    return connection.getClass().getName().equals("org.jboss.vfs.protocol.VirtualFileURLConnection");
  }

  public static boolean isVfsURL(URL url) {
    try {
      return url != null && "vfs".equals(url.getProtocol()) && isVirtualFileURLConnection(url.openConnection());
    } catch (IOException e) {
      return false;
    }
  }
}
