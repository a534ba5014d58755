/*
 * Answers servlet-context resource queries (URL, stream, sub-path listing, real path, sources)
 * from a VirtualSource2. Each incoming path is first made relative and normalized: backslashes
 * become slashes, runs of slashes collapse, the leading slash goes, and '.' and '..' segments are
 * resolved. In the URL, stream and listing lookups a path that climbs above the root normalizes to
 * null and is handed to the optional fallback source, or answered with null. The URL, stream and
 * real-path lookups also log a Throwable, capturing the calling stack, when the path contains the
 * configured trace marker.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Servlet specific resource resolution logic.
 */
public class ServletResourceSource {

  private static final Logger2 log = Logger2.getLogger("Core");
  /**
   * Trace marker read once at class load; null turns the stack capture off.
   */
  private static final String servletMarker = PluginConfig.getResourceTrace();

  private final VirtualSource2 servletContext;
  private final ServletContextSource2 fallbackSource;
  /**
   * Only getRealPath consults this flag.
   */
  private final boolean fallbackEnabled;

  public ServletResourceSource(VirtualSource2 servletContext) {
    // No fallback source, but the real-path fallback stays on.
    this(servletContext, null, true);
  }

  public ServletResourceSource(VirtualSource2 servletContext, ServletContextSource2 fallbackSource, boolean fallbackEnabled) {
    this.servletContext = servletContext;
    this.fallbackSource = fallbackSource;
    this.fallbackEnabled = fallbackEnabled;
  }

  public URL getURL(String path) throws MalformedURLException {
    // Unlike the stream lookup, a URL request without a leading slash is rejected.
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
    }

    String name = toNormalizedPath(path);
    VirtualResource2 res;
    if (name != null) {
      res = servletContext.getVirtualResource(name);
    } else if (fallbackSource != null) {
      // Allow the source to handle the path as it wants.
      res = fallbackSource.getVirtualResource(path);
    } else {
      res = null;
    }
    URL url = res != null ? res.toURL() : null;

    if (log.isInfoEnabled()) {
      if (servletMarker != null && path.contains(servletMarker)) {
        log.info("Getting servlet resource URL: " + path + " -> " + url, new Throwable());
      } else {
        log.info("Getting servlet resource URL: {} -> {}", path, url);
      }
    }
    return url;
  }

  public InputStream getResourceAsStream(String path) {
    if (path == null) {
      return null;
    }

    String name = toNormalizedPath(path);
    VirtualResource2 res;
    if (name != null) {
      res = servletContext.getVirtualResource(name);
    } else if (fallbackSource != null) {
      // Allow the source to handle the path as it wants.
      res = fallbackSource.getVirtualResource(path);
    } else {
      res = null;
    }
    InputStream st = res != null ? res.openStream() : null;

    if (st != null) {
      // The caller receives an in-memory stream over the bytes read from the resource.
      st = new ByteArrayInputStream(HexDigestUtil.getBytesAndClose(st));
      if (servletMarker != null && path.contains(servletMarker)) {
        log.info("Getting servlet resource input stream: {}", path, new Throwable());
      } else {
        log.info("Getting servlet resource input stream: {}", path);
      }
    } else {
      log.info("Getting servlet resource input stream: {} -> null", path);
    }
    return st;
  }

  /**
   * A null path gives null, but a path without a leading slash throws.
   */
  public Set<String> getResourcePaths(String path) throws IllegalArgumentException {
    if (path == null) {
      return null;
    } else if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
    }

    String name = toNormalizedPath(path);

    // if a fallback source is supplied, always handle the path
    boolean handle = fallbackSource != null;
    // With a fallback source, a normalized path goes to the servlet context without a containsPath
    // check; without one, an unknown path yields null.
    if (name != null && !handle) {
      // only use source if it knows the path
      handle = servletContext.containsPath(name);
    }

    if (log.isTraceEnabled()) { 
      log.trace("Getting servlet resource paths using {}: {}", servletContext.getClass(), servletContext);
    }
    Set<String> paths = null;
    if (handle) {
      // Sub-paths come back relative; each gets a leading "/" so results look like the paths
      // callers pass in. A path above the root is left to the fallback source, as in getURL.
      paths = prefixWithSlash(name != null ? servletContext.getSubPaths(name) : fallbackSource.getSubPaths(path));
    }

    if (log.isInfoEnabled()) {
      log.info("Getting servlet resource paths: " + path + " -> " + paths);
    }
    return paths;
  }

  /**
   * Keeps order and passes null through; {'a/', 'b.txt'} becomes {'/a/', '/b.txt'}.
   */
  private static Set<String> prefixWithSlash(Set<String> paths) {
    if (paths == null) {
      return null;
    }
    Set<String> result = new LinkedHashSet<String>();
    for (String path : paths) {
      result.add("/" + path);
    }
    return result;
  }

  public String getRealPath(String path) {
    if (path == null) {
      return null;
    }

    String relativePath = toRelativePath(path);
    String absolutePath = null;

    VirtualResource2 res = null;
    String name = null;
    boolean handlePath = false;
    // A normalized name is looked up as a resource whose getHash serves as the real path; a path
    // above the root skips that and keeps the raw relative text for the fallback.
    name = normalizePath(relativePath);
    if (name != null) {
      handlePath = true;
    } else {
      name = relativePath;
    }

    if (handlePath) {
      res = servletContext.getVirtualResource(name);
      if (res != null) {
        absolutePath = res.getHash();
      }
    }
    if (absolutePath == null) {
      // If that failed - use whatever resource can come up with
      if (fallbackEnabled) {
        // Reached only when the resource lookup gave nothing; with fallbackEnabled false the
        // result stays null.
        absolutePath = servletContext.getVirtualPath(name);
      }
    } else if ("/".equals(path)) {
      if (!absolutePath.endsWith(File.separator)) {
        absolutePath += File.separator;
      }
    }

    if (log.isInfoEnabled()) {
      if (servletMarker != null && path.contains(servletMarker)) {
        log.info("Getting servlet resource real path: " + path + " -> " + absolutePath, new Throwable());
      } else {
        log.info("Getting servlet resource real path: {} -> {}", path, absolutePath);
      }
    }
    return absolutePath;
  }

  public RebelSource[] getSources() {
    // Sources come straight from the servlet context, with no fallback.
    RebelSource[] sources = servletContext.getSources();

    if (log.isInfoEnabled()) {
      log.info("Getting servlet context sources: " + (sources == null ? "null" : Arrays.asList(sources).toString()));
    }
    return sources;
  }

  @Override
  public String toString() {
    return "Servlet resource source [" + servletContext.toString() + "]";
  }

  public static String normalizePath(String path) {
    // Fast path: text with no leading '.', no '..', no '/./' and no trailing '/.' comes back
    // unchanged, leading slash included.
    if (!path.startsWith(".") && path.indexOf("..") == -1 && path.indexOf(CURRENT_DIR_SEGMENT) == -1 && !path.endsWith(ROOT_DOT_SUFFIX)) {
      return path;
    }
    String normalizedPath = path;
    // The trailing slash is set aside before tokenizing and restored only if segments remain, so
    // './' gives an empty string rather than '/'.
    boolean endsWithSlash = normalizedPath.endsWith("/");
    if (endsWithSlash) {
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
    }
    boolean normalized = true;
    List<String> names = new ArrayList<String>();
    // StringTokenizer skips empty tokens, and '..' pops the last kept segment: 'a/./b/../c/' keeps
    // a and c and returns 'a/c/', while '../x' pops from an empty list and returns null.
    for (StringTokenizer it = new StringTokenizer(normalizedPath, "/"); it.hasMoreTokens();) {
      String part = it.nextToken();
      if (PARENT_DIR.equals(part)) {
        if (names.isEmpty()) {
          normalized = false;
          break;
        } else {
          names.remove(names.size() - 1);
        }
      } else if (!CURRENT_DIR.equals(part)) {
        names.add(part);
      }
    }
    String normalizedResult = null;
    if (normalized) {
      StringBuilder sb = new StringBuilder();
      for (Iterator<String> it = names.iterator(); it.hasNext();) {
        sb.append(it.next());
        if (it.hasNext()) {
          sb.append("/");
        }
      }
      if (endsWithSlash && names.size() > 0) {
        sb.append("/");
      }
      normalizedResult = sb.toString();
    }

    if (log.isInfoEnabled()) {
      log.info("Getting absolute path: " + path + " -> " + normalizedResult);
    }
    return normalizedResult;
  }

  private static String toNormalizedPath(String path) {
    return normalizePath(toRelativePath(path));
  }

  private static String toRelativePath(String path) {
    // Collapsing before the strip leaves at most one leading slash, so a single strip makes the
    // path relative; '\a//b\c' becomes '/a//b/c', then '/a/b/c', then 'a/b/c'.
    String relativePath = replaceBackslashes(path);
    relativePath = collapseSlashes(relativePath);
    if (relativePath.startsWith("/")) {
      relativePath = relativePath.substring(1);
    }
    return relativePath;
  }

  private static final Pattern BACKSLASH_PATTERN = Pattern.compile("\\\\");
  private static final String CURRENT_DIR = ".";
  private static final String PARENT_DIR = "..";
  private static final String ROOT_DOT_SUFFIX = "/.";
  private static final String CURRENT_DIR_SEGMENT = "/./";

  private static String replaceBackslashes(String path) {
    return BACKSLASH_PATTERN.matcher(path).replaceAll("/");
  }

  private static String collapseSlashes(String path) {
    StringBuilder sb = new StringBuilder();
    char[] chars = path.toCharArray();
    boolean collapsing = false;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      // Only the first slash of each run is kept.
      if (c == '/') {
        if (collapsing) {
          continue;
        } else {
          collapsing = true;
          sb.append(c);
        }
      } else {
        collapsing = false;
        sb.append(c);
      }
    }

    return sb.toString();
  }

}
