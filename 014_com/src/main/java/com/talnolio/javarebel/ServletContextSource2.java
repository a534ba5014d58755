/*
 * Serves a servlet context's resources as a virtual source. The constructor records the context's
 * real root path and builds the root node of a PathNode tree. Every later lookup walks that tree,
 * whose entries carry the URL, real path, modification time, length and directory flag captured
 * when the node was loaded. Byte and stream reads go back to the servlet context each time. The
 * context is held only weakly, so this source does not keep it reachable.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;

public class ServletContextSource2 implements VirtualSource, VirtualResourceLookup, VirtualSource2, VirtualFileAccess {

  static final CoreLogger LOG = CoreLogger.getInstance("Core-Virtual");

  /**
   * Access-control context of the constructing thread, captured once and passed to every
   * FileUtils2 call.
   */
  private final AccessControlContext accessControl = AccessController.getContext();

  private final WeakReference<RebelServletContext> contextRef;
  private final String realPath;
  private PathNode tree;

  public ServletContextSource2(RebelServletContext context) {
    contextRef = new WeakReference<RebelServletContext>(context);

    // Stays null when the context has no real path or the call fails; getLocalPath then returns
    // null and toString omits the path.
    String realPath = null;
    // Servlet context calls are bracketed by NestingGuard.enter and exit, with exit in finally so
    // the pair stays balanced when the call throws.
    NestingGuard.enter();
    try {
      realPath = context.getRealPath("/");
    } catch (Exception e) {
      LOG.error("Failed to get real path for servlet resource '/'", e);
    } finally {
      NestingGuard.exit();
    }
    this.realPath = realPath;

    NestingGuard.enter();
    try {
      ResourceEntry entry = loadEntry("/", true);
      tree = new PathNode(this, entry);
    } finally {
      NestingGuard.exit();
    }
  }

  /**
   * Builds the entry for one absolute servlet path, or returns null after logging when anything
   * throws. PathNode drops children whose entry is null.
   */
  final ResourceEntry loadEntry(String path, boolean directory) {
    ResourceEntry entry = null;
    URLConnection connection = null;
    try {
      final URL url = getServletContext().getResource(path);
      String realPath = null;
      try {
        realPath = getServletContext().getRealPath(path);
      } catch (Exception e) {
        LOG.error("Failed to get real path for servlet resource '" + path + "'", e);
      }
      try {
        long lastModified = 0;
        long contentLength = 0;
        boolean needsConnection = true;
        // file metadata is used when the real path exists, otherwise the URL connection is asked
        if (realPath != null) {
          File file = new File(realPath);
          FileUtils2.exists(file, accessControl);
          if (FileUtils2.exists(file, accessControl)) {
            lastModified = FileUtils2.lastModified(file, accessControl);
            contentLength = FileUtils2.length(file, accessControl);
            needsConnection = false;
          }
        }

        if (url != null && needsConnection) {
          connection = url.openConnection();
          lastModified = connection.getLastModified();
          // getContentLength returns an int, -1 when the length is unknown, which is widened to
          // long here.
          contentLength = connection.getContentLength();
        }
        entry = new ResourceEntry(url, realPath, lastModified, contentLength, directory);
      } finally {
        // A file's connection has its input stream closed quietly, so the connection opened only
        // for metadata does not stay open. Directories skip this.
        if (!directory && connection != null) {
          StreamUtil.closeQuietly(connection.getInputStream());
        }
      }
    } catch (Exception e) {
      LOG.error("Failed to get servlet resource '" + path + "'", e);
    }
    return entry;
  }

  public VirtualResource getResource2(String path) {
    if (hasEntry(path)) {
      return new VirtualResource(path, this);
    }
    return null;
  }

  public boolean exists(String path) {
    return hasEntry(path);
  }

  public URL findURL(String path) {
    ResourceEntry entry = findEntry(path);
    return (entry == null ? null : entry.url);
  }

  /**
   * Checks the tree first, so a path with no entry or no URL yields null without a stream being
   * requested.
   */
  private InputStream openStreamIfPresent(String path) {
    ResourceEntry entry = findEntry(path);
    if (entry == null || entry.url == null) {
      return null;
    }
    return openStream(path);
  }

  public byte[] readBytes2(String path) {
    InputStream in = openStreamIfPresent(path);
    if (in == null) {
      return null;
    }
    return RebelFileUtil.readBytesAndClose(in);
  }

  public String getRealPath3(String path) {
    ResourceEntry entry = findEntry(path);
    return (entry == null ? null : entry.realPath);
  }

  public String getLocalPath(String path) {
    if (realPath == null) {
      return null;
    }
    // Joins the root real path with the given path without checking that the file exists; for
    // example, /srv/app and css/a.css give /srv/app/css/a.css.
    return new File(realPath, path).getPath();
  }

  public RebelSource[] getSources() {
    return null;
  }

  public Set<String> getAllPaths() {
    return tree.listAll();
  }

  public Set<String> findPaths(String path) {
    return tree.listChildren(path);
  }

  public Set<String> getSubPaths(String path) {
    return findPaths(path);
  }

  public VirtualResource2 getVirtualResource(String path) {
    return hasEntry(path) ? new VirtualResource2(path, this) : null;
  }

  public boolean containsPath(String path) {
    return hasEntry(path);
  }

  public String getVirtualPath(String path) {
    return getLocalPath(path);
  }

  public long getLength(String path) {
    return getContentLength(path);
  }

  /**
   * The real path of the entry, as for directory sources, where the hash is the file's location.
   */
  public String getHash(String path) {
    return getRealPath2(path);
  }

  private ResourceEntry findEntry(String path) {
    return tree.getEntry(path);
  }

  private boolean hasEntry(String path) {
    return (findEntry(path) != null);
  }

  /**
   * These accessors expect an entry to exist for the path. This class creates VirtualResource and
   * VirtualResource2 only after hasEntry succeeds.
   */
  public URL getURL(String path) {
    return findEntry(path).url;
  }

  public String getRealPath2(String path) {
    return findEntry(path).realPath;
  }

  public long getContentLength(String path) {
    return findEntry(path).contentLength;
  }

  public long getLastModified(String path) {
    return findEntry(path).lastModified;
  }

  public InputStream openStream(String path) {
    NestingGuard.enter();
    try {
      // Paths listed by the tree have no leading slash, while getResourceAsStream takes a path
      // starting with /, so one is added.
      return getServletContext().getResourceAsStream("/" + path);
    } finally {
      NestingGuard.exit();
    }
  }

  public byte[] readBytes(String path) {
    return RebelFileUtil.readBytesAndClose(openStream(path));
  }

  public boolean isDirectory(String path) {
    return findEntry(path).directory;
  }

  @Override
  public String toString() {
    if (realPath == null) {
      return "Servlet Context";
    } else {
      return new StringBuffer("Servlet context [").append(realPath).append("]").toString();
    }
  }

  final RebelServletContext getServletContext() {
    // Returns null once the context has been garbage-collected.
    return contextRef.get();
  }

}
