/*
 * Answers servlet-style resource queries (URL, stream, child paths, real path, sources) by
 * delegating to a VirtualSource after cleaning the request path. Each lookup collapses repeated
 * slashes, drops the leading slash and resolves "." and ".." segments. A path that climbs above
 * the root becomes null and is not looked up. When the first attempt fails, a lookup retries once
 * with the trailing slash added or removed. useFallback matters only to getRealPath, where it
 * allows falling back to the source's local path.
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

import org.zeroturnaround.javarebel.RebelSource;

public class ServletContextSource3 {

  private static final CoreLogger logger = CoreLogger.getInstance("Core");

  private final VirtualSource servletContext;
  private final boolean useFallback;

  private static final String CURRENT_DIR = ".";
  private static final String PARENT_DIR = "..";
  private static final String CURRENT_DIR_SUFFIX = "/" + CURRENT_DIR;
  private static final String CURRENT_DIR_INFIX = "/" + CURRENT_DIR + "/";

  public ServletContextSource3(final VirtualSource servletContext) {
    this(servletContext, true);
  }

  public ServletContextSource3(final VirtualSource servletContext, final boolean useFallback) {
    this.servletContext = servletContext;
    this.useFallback = useFallback;
  }

  /**
   * A null path, or one without a leading "/", raises MalformedURLException rather than returning
   * null.
   */
  public URL getResource(final String path) throws MalformedURLException {
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
    }
    String usePath = cleanPath(path);
    URL url = null;
    if (usePath != null) {
      url = servletContext.findURL(usePath);

      if (url == null) {
        // Also try with the trailing slash toggled
        String usePath2;
        if (usePath.endsWith("/")) {
          usePath2 = usePath.substring(0, usePath.length() - 1);
        } else {
          usePath2 = usePath + "/";
        }
        url = servletContext.findURL(usePath2);
      }
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource URL: " + path + " -> " + url);
    }
    return url;
  }

  /**
   * The whole resource is read into memory and returned as a ByteArrayInputStream; a null path
   * gives null.
   */
  public InputStream getResourceAsStream(final String path) {
    if (path == null) {
      return null;
    }

    InputStream is = null;
    String usePath = cleanPath(path);
    if (usePath != null) {
      byte[] bytes = servletContext.readBytes2(usePath);
      // The empty path, meaning the root, is not retried with a slash.
      if (bytes == null && !"".equals(usePath)) {
        // Also try with the trailing slash toggled
        String usePath2;
        if (usePath.endsWith("/")) {
          usePath2 = usePath.substring(0, usePath.length() - 1);
        } else {
          usePath2 = usePath + "/";
        }
        bytes = servletContext.readBytes2(usePath2);
      }
      if (bytes != null) {
        is = new ByteArrayInputStream(bytes);
      }
    }

    if (logger.isInfoEnabled()) {
      if (is != null) {
        logger.info("Getting servlet resource input stream: " + path);
      } else {
        logger.info("Getting servlet resource input stream: " + path + " -> null");
      }
    }

    return is;
  }

  /**
   * The child names from findPaths get a "/" prepended. A path that exists in neither slash form
   * yields null rather than an empty set.
   */
  public Set<String> getResourcePaths(final String path) throws IllegalArgumentException {
    if (path == null) {
      return null;
    }
    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
    }
    boolean exists = false;
    String usePath = cleanPath(path);
    if (usePath != null) {
      exists = servletContext.exists(usePath);

      if (!exists && !"".equals(usePath)) {
        // Also try with the trailing slash toggled
        String usePath2;
        if (usePath.endsWith("/")) {
          usePath2 = usePath.substring(0, usePath.length() - 1);
        } else {
          usePath2 = usePath + "/";
        }
        exists = servletContext.exists(usePath2);
        // Keep the form that exists so findPaths is asked with it.
        if (exists) {
          usePath = usePath2;
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Getting servlet resource paths using {}: {}", servletContext.getClass(), servletContext);
    }

    Set<String> paths = null;
    if (exists) {
      paths = prefixWithSlash(servletContext.findPaths(usePath));
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource paths: " + path + " -> " + paths);
    }
    return paths;
  }

  /**
   * No leading-slash check here. The path is stripped and normalized in two steps rather than
   * through cleanPath, so the stripped form stays available for the fallback.
   */
  public String getRealPath(final String path) {
    if (path == null) {
      return null;
    }
    String realPath = null;
    boolean normalized = false;
    String processedPath = stripLeadingSlash(path);
    String normPath = normalizePath(processedPath);
    if (normPath == null) {
      normPath = processedPath;
    } else {
      normalized = true;
    }
    // normalized is false only when the path climbed above the root, and then getRealPath3 is
    // skipped entirely.
    if (normalized) {
      realPath = servletContext.getRealPath3(normPath);
      if ((realPath == null) && (!"".equals(normPath))) {
        // Also try with the trailing slash toggled
        String normPath2;
        if (normPath.endsWith("/")) {
          normPath2 = normPath.substring(0, normPath.length() - 1);
        } else {
          normPath2 = normPath + "/";
        }
        realPath = servletContext.getRealPath3(normPath2);
      }
    }
    // With useFallback set, getLocalPath receives normPath, which for a rejected path is the
    // stripped but unnormalized path.
    if (realPath == null) {
      if (useFallback) {
        realPath = servletContext.getLocalPath(normPath);
      }
    } else if ("/".equals(path) && !realPath.endsWith(File.separator)) {
      realPath += File.separator;
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource real path: " + path + " -> " + realPath);
    }
    return realPath;
  }

  public RebelSource[] getSources() {
    RebelSource[] sources = servletContext.getSources();
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet context sources: "
                  + (sources == null ? "null" : Arrays.asList(sources).toString()));
    }
    return sources;
  }

  @Override
  public String toString() {
    return "Servlet resource source [" + servletContext.toString() + "]";
  }

  /**
   * Turns relative child names into context paths; for example, "WEB-INF/" becomes "/WEB-INF/".
   */
  private static Set<String> prefixWithSlash(Set<String> paths) {
    Set<String> result = new LinkedHashSet<String>();
    for (String path : paths) {
      result.add("/" + path);
    }
    return result;
  }

  /**
   * Only paths that start with ".", contain "..", contain "/./" or end with "/." are rewritten,
   * and any other path is returned unchanged. Example: "a/./b/../c/" loses its trailing slash,
   * tokenizes to a, ., b, .., c, keeps [a, c] and returns "a/c/". "../x" has nothing to pop and
   * returns null.
   */
  public static String normalizePath(String path) {
    if (path.startsWith(CURRENT_DIR) ||
        path.indexOf(PARENT_DIR) != -1 ||
        path.indexOf(CURRENT_DIR_INFIX) != -1 ||
        path.endsWith(CURRENT_DIR_SUFFIX)) {
      String path2 = path;

      // Do we end with a trailing slash?

      boolean trailingSlash = path2.endsWith("/");
      if (trailingSlash)
          path2 = path2.substring(0, path2.length() - 1);

      boolean valid = true;

      List<String> newSegments = new ArrayList<String>();
      for (StringTokenizer tk = new StringTokenizer(path2, "/"); tk.hasMoreTokens();) {
        String token = tk.nextToken();
        if (PARENT_DIR.equals(token)) {
          // A ".." with no segment left to remove would escape the root, so the whole path is
          // rejected.
          if (newSegments.isEmpty()) {
              valid = false;
              break;
          }
          newSegments.remove(newSegments.size() - 1);
          continue;

        } else if (CURRENT_DIR.equals(token)) {
          continue;
        }
        newSegments.add(token);
      }

      String newPath = null;
      if (valid) {
        StringBuffer normPath = new StringBuffer();
        for (Iterator<String> tk = newSegments.iterator(); tk.hasNext();) {
          normPath.append(tk.next());
          if (tk.hasNext()) {
            normPath.append("/");
          }
        }

        // Preserve trailing slash

        if (trailingSlash && !newSegments.isEmpty()) {
          normPath.append("/");
        }
        newPath = normPath.toString();
      }
      if (logger.isInfoEnabled())
        logger.info("Getting absolute path: " + path + " -> " + newPath);

      return newPath;
    }
    return path;
  }

  /**
   * The result is null for paths above the root, and callers skip the lookup in that case.
   */
  private static String cleanPath(String path) {
    return normalizePath(stripLeadingSlash(path));
  }

  /**
   * After collapsing, at most one leading slash can remain, so a single strip is enough.
   */
  private static String stripLeadingSlash(final String path) {
    String newPath = collapseSlashes(path);
    if (newPath.startsWith("/")) {
      newPath = newPath.substring(1);
    }
    return newPath;
  }

  /**
   * Collapses runs of slashes to one; for example, "//a///b/" becomes "/a/b/".
   */
  private static String collapseSlashes(final String pathWithSlashes) {
    StringBuffer sb = new StringBuffer();
    char[] chars = pathWithSlashes.toCharArray();
    boolean previousWasSlash = false;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];

      if (c == '/') {
        if (!previousWasSlash) {
          previousWasSlash = true;
          sb.append(c);
        }
      } else {
        previousWasSlash = false;
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
