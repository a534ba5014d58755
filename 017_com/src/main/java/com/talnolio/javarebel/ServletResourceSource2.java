/*
 * Answers servlet-context style lookups (URL, stream, directory listing, real path) against a
 * VirtualResourceSource. Each lookup first collapses repeated slashes, strips the leading slash
 * and resolves . and .. segments. It then asks the source, and on a miss tries once more with the
 * trailing slash added or removed. Paths that climb above the root normalize to null and are not
 * looked up, and getRealPath can also fall back to the source's local path when localFallback is
 * set.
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

public class ServletResourceSource2 {

  private static final RebelLogger logger = RebelLogger.getInstance("Core");

  private final VirtualResourceSource source;
  /**
   * When true, getRealPath asks source.getLocalPath after the real-path lookups miss or the path
   * cannot be normalized.
   */
  private final boolean localFallback;

  public ServletResourceSource2(VirtualResourceSource source, boolean localFallback) {
    this.source = source;
    this.localFallback = localFallback;
  }

  /**
   * Null or unrooted paths throw. For example, /WEB-INF/../index.jsp is looked up as index.jsp,
   * while /../x normalizes to null, so the result is null without any lookup.
   */
  public URL getResource(String path) throws MalformedURLException {
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
    }
    String actualPath = normalizeResourcePath(path);
    URL result = null;
    if (actualPath != null) {
      result = source.getUrl(actualPath);
      // Unlike the other lookups, this toggle also runs for the root: "/" becomes the empty path,
      // and a miss retries with "/".
      if (result == null) {
        // retry with the trailing slash toggled
        String fallbackPath;
        if (actualPath.endsWith("/")) {
          fallbackPath = actualPath.substring(0, actualPath.length() - 1);
        }
        else {
          fallbackPath = actualPath + "/";
        }
        result = source.getUrl(fallbackPath);
      }
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource URL: " + path + " -> " + result);
    }
    return result;
  }

  /**
   * A null path gives null; no leading slash is required here, since stripLeadingSlash accepts
   * both forms.
   */
  public InputStream getResourceAsStream(String originalPath) {
    String path = originalPath;
    if (path == null) {
      return null;
    }
    String actualPath = normalizeResourcePath(path);
    
    ByteArrayInputStream result = null;
    if (actualPath != null) {
      byte[] bytes = source.getBytes(actualPath);
      if (bytes == null) {
        // retry with the trailing slash toggled
        if (!"".equals(actualPath)) {
          String fallbackPath;
          if (actualPath.endsWith("/")) {
            fallbackPath = actualPath.substring(0, actualPath.length() - 1);
          }
          else {
            fallbackPath = actualPath + "/";
          }
          bytes = source.getBytes(fallbackPath);
        }
      }
      if (bytes != null) {
        result = new ByteArrayInputStream(bytes);
      }
    }
    if (logger.isInfoEnabled()) {
      if (result != null) {
        logger.info("Getting servlet resource input stream: " + path);
      }
      else {
        logger.info("Getting servlet resource input stream: " + path + " -> null");
      }
    }
    return result;
  }

  /**
   * Null gives null and an unrooted path throws. The listing is built only when the path or its
   * toggled form exists, and each entry from the source is given a leading slash.
   */
  public Set getResourcePaths(String originalPath) throws IllegalArgumentException {
    String path = originalPath;
    if (path == null) {
      return null;
    }
    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
    }
    String actualPath = normalizeResourcePath(path);
    boolean exists = false;
    if (actualPath != null) {
      exists = source.exists(actualPath);
      if (!exists) {
        // retry with the trailing slash toggled
        if (!"".equals(actualPath)) {
          String fallbackPath;
          if (actualPath.endsWith("/")) {
            fallbackPath = actualPath.substring(0, actualPath.length() - 1);
          }
          else {
            fallbackPath = actualPath + "/";
          }
          exists = source.exists(fallbackPath);
        }
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Getting servlet resource paths using {}: {}", new Object[] { source.getClass(), source });
    }
    Set result = null;
    if (exists) {
      result = toRootedPaths(source.findPaths(actualPath));
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource paths: " + path + " -> " + result);
    }

    return result;
  }

  /**
   * The stripped path is normalized in a separate step, so that if normalization fails the
   * stripped form is still available for the local fallback.
   */
  public String getRealPath(String originalPath) {
    String path = originalPath;
    if (path == null) {
      return null;
    }
    String realPath = null;

    path = stripLeadingSlash(path);

    boolean ok = false;
    String actualPath = normalizePath(path);
    // Null from normalizePath means the path climbs above the root; the real-path lookups are then
    // skipped, and only the local fallback can answer.
    if (actualPath == null) {
      // set it back to path
      actualPath = path;
    }
    else {
      ok = true;
    }
    if (ok) {
      realPath = source.getRealPath2(actualPath);
      if (realPath == null) {
        // retry with the trailing slash toggled
        if (!"".equals(actualPath)) {
          String fallbackPath;
          if (actualPath.endsWith("/")) {
            fallbackPath = actualPath.substring(0, actualPath.length() - 1);
          }
          else {
            fallbackPath = actualPath + "/";
          }
          realPath = source.getRealPath2(fallbackPath);
        }
      }
    }
    if (realPath == null) {
      if (localFallback) {
        realPath = source.getLocalPath(actualPath);
      }
    }
    else if ("/".equals(originalPath) && !realPath.endsWith(File.separator)) {
      realPath = realPath + File.separator;
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet resource real path: " + originalPath + " -> " + realPath);
    }
    return realPath;
  }

  public RebelSource[] getSources() {
    RebelSource[] result = source.getSources();
    if (logger.isInfoEnabled()) {
      logger.info("Getting servlet context sources: " + (result == null ? "null" : Arrays.asList(result).toString()));
    }
    return result;
  }

  public String toString() {
    return "Servlet resource source [" + source.toString() + "]";
  }

  /**
   * Prefixes each path with a slash, e.g. WEB-INF/web.xml becomes /WEB-INF/web.xml, keeping the
   * order the source returned.
   */
  private static Set toRootedPaths(Set paths) {
    Set result = new LinkedHashSet();
    for (Iterator iter = paths.iterator(); iter.hasNext();) {
      String path = (String) iter.next();
      result.add("/" + path);
    }
    return result;
  }

  /**
   * Returns the path unchanged when it has no dot segments to resolve, and otherwise rebuilds it
   * from its segments. For example, a/b/../c/./d/ becomes a/c/d/ and ./ becomes the empty string,
   * while ../x returns null because it climbs above the start.
   */
  public static String normalizePath(String path) {
    if (!path.startsWith(".") && path.indexOf("..") == -1 && path.indexOf("/./") == -1 && !path.endsWith("/.")) {
      return path;
    }
    boolean normalized = true;
    String result = path;
    // The trailing slash is removed before splitting and restored at the end, unless no segments
    // remain.
    boolean hasTrailingSlash = result.endsWith("/");
    if (hasTrailingSlash) {
      result = result.substring(0, result.length() - 1);
    }
    List segments = new ArrayList();
    // StringTokenizer skips empty tokens, so a//b splits into a and b.
    StringTokenizer stok = new StringTokenizer(result, "/");
    while (stok.hasMoreTokens()) {
      String segment = stok.nextToken();
      if ("..".equals(segment)) {
        // A .. with nothing left to remove marks the path as not normalizable and stops the scan.
        if (segments.isEmpty()) {
          normalized = false;
          break;
        }
        segments.remove(segments.size() - 1);
      }
      else if (".".equals(segment)) {
        // ignore
      }
      else {
        segments.add(segment);
      }
    }
    result = null;
    if (normalized) {
      StringBuffer sb = new StringBuffer();
      for (Iterator iter = segments.iterator(); iter.hasNext();) {
        String segment = (String) iter.next();
        sb.append(segment);
        if (iter.hasNext()) {
          sb.append("/");
        }
      }
      if (hasTrailingSlash && !segments.isEmpty()) {
        sb.append("/");
      }
      result = sb.toString();
    }
    if (logger.isInfoEnabled()) {
      logger.info("Getting absolute path: " + path + " -> " + result);
    }
    return result;
  }

  private static String normalizeResourcePath(String path) {
    return normalizePath(stripLeadingSlash(path));
  }

  /**
   * Collapses slash runs before removing one leading slash, e.g. //WEB-INF//lib becomes
   * WEB-INF/lib.
   */
  private static String stripLeadingSlash(String path) {
    String result = path;
    result = collapseSlashes(result);
    if (result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Keeps only the first slash of each run, e.g. //a///b/ becomes /a/b/.
   */
  private static String collapseSlashes(String str) {
    StringBuffer sb = new StringBuffer();
    boolean inSlash = false;
    char[] chars = str.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '/') {
        if (!inSlash) {
          inSlash = true;
          sb.append(c);
        }
      }
      else {
        inSlash = false;
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
