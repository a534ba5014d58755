package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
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
 * Servlet resources, ie. paths starting with a "/", are interpreted as being relative to the servlet context
 * (thus <tt>/static/logo.gif</tt> and <tt>/WEB-INF/web.xml</tt> are considered servlet resources).
 */
public class ServletResourceSource {

  private static final BootLogs log = BootLogs.getInstance("Core");

  private static final String debugMarker = PluginConfig.getResourceTrace();

  /**
   * The source group that servlet resources are resolved against
   */
  private final RebelSourceGroup resourceRoot;

  /**
   * If <tt>null</tt> no fallback source is used
   */
  private final ServletContextSource fallbackSource;

  /**
   * Whether or not to ask the resource root for a default real path if no real path is found otherwise
   */
  private final boolean realPathFallback;


  /**
   * Uses no fallback source and turns on the default real path fallback.
   */
  public ServletResourceSource(RebelSourceGroup sourceGroup) {
    this(sourceGroup, null, true);
  }

  public ServletResourceSource(RebelSourceGroup resourceRoot, ServletContextSource fallbackSource, boolean realPathFallback) {
    this.resourceRoot = resourceRoot;
    this.fallbackSource = fallbackSource;
    this.realPathFallback = realPathFallback;
  }


  /**
   * Gets a resource using this ServletContextSource. Resource-path must start with a "/" (it's relative to this context)
   * 
   * @param path the path to the resource to be retrieved, relative to this servlet context
   * @return the URL of the resource, or <tt>null</tt> if it is not found
   * @exception MalformedURLException if the specified path is <tt>null</tt> or missing a "/"
   */
  public URL getResource(String path) throws MalformedURLException {
    // The leading "/" is checked before normalizing, so a relative path is rejected rather than
    // resolved against the context.
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
    }

    // A null result means the path climbs above the context root through "..", e.g. "/../x". Such
    // a path is never looked up in the resource root.
    String normalized = normalizePath(path);

    URL url = null;
    if (normalized != null) {
      url = resourceRoot.findResource(normalized);
      // Retry with the trailing slash toggled, so "/WEB-INF" also finds an entry stored as
      // "WEB-INF/", and "/WEB-INF/" finds "WEB-INF".
      if (url == null) {
        String pathWithSlash;
        if (normalized.endsWith("/")) pathWithSlash = normalized.substring(0, normalized.length() - 1);
        else pathWithSlash = normalized + "/";
        url = resourceRoot.findResource(pathWithSlash);
      }
    } else {
      if (fallbackSource != null) {
        url = fallbackSource.getResource(path);
      }
    }
    if (log.isInfoEnabled()) log.info("Getting servlet resource URL: " + path + " -> " + url);

    return url;
  }

  /**
   * Get a resource as an input stream using this ServletContextSource. Resource-path must start with a "/" (it's relative to this context)
   * 
   * @param path the path of the resource to be loaded
   * @return the InputStream
   */
  public InputStream getResourceAsStream(String path) {
    if (path == null) {
      return null;
    }

    String normalized = normalizePath(path);

    byte[] data = null;
    if (normalized != null) {
      data = resourceRoot.getBytes(normalized);
      // The context root normalizes to "" and is not retried as "/".
      if (data == null && !"".equals(normalized)) {
        String pathWithSlash;
        if (normalized.endsWith("/")) pathWithSlash = normalized.substring(0, normalized.length() - 1);
        else pathWithSlash = normalized + "/";
        data = resourceRoot.getBytes(pathWithSlash);
      }
    } else {
      if (fallbackSource != null) {
        try {
          URL fallbackUrl = fallbackSource.getResource(path);
          if (fallbackUrl != null) data = StreamUtil.getBytesAndClose(fallbackUrl.openStream());
        } catch (IOException e) {
          data = null;
        }
      }
    }

    // A missing resource yields null, not an empty stream. A found one is served from the byte
    // array the root returned.
    ByteArrayInputStream stream = null;
    if (data != null) {
      stream = new ByteArrayInputStream(data);
    }

    if (log.isInfoEnabled()) {
      if (stream != null) {
        // When the configured trace marker occurs in the path, a Throwable is logged so the
        // calling stack is recorded.
        if (debugMarker != null && path.contains(debugMarker)) {
          log.info("Getting servlet resource input stream: " + path, new Throwable());
        } else {
          log.info("Getting servlet resource input stream: " + path);
        }
      } else {
        log.info("Getting servlet resource input stream: " + path + " -> null");
      }
    }

    return stream;
  }

  /**
   * Returns the set of resource paths "under" the entity described by path, each prefixed with a "/".
   * 
   * @param path the partial path used to match the resources, which must start with /
   * @return a Set containing the directory listing, or null if no resources are found for the supplied path.
   * @exception IllegalArgumentException if path is invalid (non-null and does not start with a "/")
   */
  public Set<String> getResourcePaths(String path) throws IllegalArgumentException {
    if (path == null) {
      return null;
    }

    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
    }


    String normalized = normalizePath(path);



    boolean exists = fallbackSource != null && fallbackSource.hasResourcePaths();
    if (normalized != null && !exists) {
      exists = resourceRoot.hasResource(normalized);
      if (!exists && !"".equals(normalized)) {
        String pathWithSlash;
        if (normalized.endsWith("/")) pathWithSlash = normalized.substring(0, normalized.length() - 1);
        else pathWithSlash = normalized + "/";
        exists = resourceRoot.hasResource(pathWithSlash);
      }
    }

    if (log.isTraceEnabled()) log.trace("Getting servlet resource paths using {}: {}", resourceRoot.getClass(), resourceRoot);
    Set<String> subPaths = null;
    if (exists) {
      // prefixPaths restores the leading "/" that normalizing stripped. Null sub-paths stay null. A
      // path above the root is left to the fallback source, as in getResource.
      subPaths = normalized != null ? prefixPaths(resourceRoot.getSubPaths(normalized)) : fallbackSource.getResourcePaths(path);
    }

    if (log.isInfoEnabled()) log.info("Getting servlet resource paths: " + path + " -> " + subPaths);


    return subPaths;
  }

  /**
   * Return a String representing the real file system path name to a path, or <tt>null</tt> if none is found.
   * 
   * @param path the servlet context (not system) path to transform, ie. "/WEB-INF/classes/rebel.xml"
   * @return The real path used with <tt>new java.io.File(path)</tt>, or <tt>null</tt> if no real path exists
   */
  public String getRealPath(String path) {
    if (path == null) {
      return null;
    }

    String relativePath = toRelativePath(path);
    // Normalizing happens after the leading slash is removed. A path climbing above the root gives
    // null here.
    String contextAbsolute = absolutePath(relativePath);

    String candidatePath;
    boolean resolvedInContext = false;
    if (contextAbsolute != null) {
      candidatePath = contextAbsolute;

      resolvedInContext = true;
    }
    else {
      // An escaping path keeps its unresolved relative form. It is only passed to the default real
      // path fallback, never to the root's getRealPath.
      candidatePath = relativePath;
    }


    String realPath = null;
    if (resolvedInContext) {
      realPath = resourceRoot.getRealPath(candidatePath);
      // Same slash toggle as in getResource, except that the empty context-root path is not
      // retried.
      if (realPath == null && !"".equals(candidatePath)) {
        String relativeSlash;
        if (candidatePath.endsWith("/")) relativeSlash = candidatePath.substring(0, candidatePath.length() - 1);
        else relativeSlash = candidatePath + "/";
        realPath = resourceRoot.getRealPath(relativeSlash);
      }
    }
    if (realPath == null) {
      // fall back to the default real path of the resource root
      if (realPathFallback) {
        realPath = resourceRoot.getDefaultRealPath(candidatePath);
      }
    } else if ("/".equals(path)) {
      // the real path of the context root always ends with a separator
      if (!realPath.endsWith(File.separator)) realPath += File.separator;
    }
    if (log.isInfoEnabled()) log.info("Getting servlet resource real path: " + path + " -> " + realPath);

    return realPath;
  }


  public RebelSource[] getContextSources() {
    RebelSource[] sources = resourceRoot.getSources();

    // Sources may be null; that is logged as "null" instead of being wrapped in a list.
    if (log.isInfoEnabled()) log.info("Getting servlet context sources: " + (sources == null ? "null" : Arrays.asList(sources).toString()));

    return sources;
  }

  @Override
  public String toString() {
    return "Servlet resource source [" + resourceRoot.toString() + "]";
  }


  // === Utility methods ================================================================================ 

  /**
   * The servlet resource paths are meant to be always absolute (with regard to servlet context, not classpath)
   * 
   * @param paths the paths, relative to servlet context (ie. <tt>WEB-INF</tt>) that we need to return as servlet resources
   * @return the paths, as servlet resources (relative to servlet content, ie. <tt>/WEB-INF</tt>)
   */
  private static Set<String> prefixPaths(Set<String> paths) {
    // Null in gives null out. LinkedHashSet keeps the input order, e.g. {"WEB-INF", "index.jsp"}
    // becomes {"/WEB-INF", "/index.jsp"}.
    if (paths == null) {
      return null;
    }

    Set<String> prefixed = new LinkedHashSet<String>();
    for (String path : paths) {
      prefixed.add("/" + path);
    }

    return prefixed;
  }

  /**
   * Resolves "." and ".." segments of the path.
   * 
   * @param path the path to resolve
   * @return the resolved path, or <tt>null</tt> if the path goes above its root
   */
  public static String absolutePath(String path) {
    // Fast path: a path without a leading ".", "..", "/./" or a trailing "/." is returned
    // unchanged and not logged. A name like "a..b" takes the slow path but survives as an ordinary
    // segment.
    if (!(
        path.startsWith(".") ||
            path.indexOf("..") != -1 ||
            path.indexOf("/./") != -1 ||
            path.endsWith("/."))) return path;

    String suffix = path;
    // The trailing slash is cut before tokenizing and re-added only if a segment remains, so
    // "a/../" gives "" rather than "/".
    boolean keepSlash = suffix.endsWith("/");
    if (keepSlash) {
      suffix = suffix.substring(0, suffix.length() - 1);
    }

    List<String> tokens = new ArrayList<String>();
    boolean safe = true;
    // StringTokenizer skips empty segments, so doubled and leading slashes vanish. "a/./b/../c/"
    // becomes "a/c/".
    StringTokenizer tokenizer = new StringTokenizer(suffix, "/");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (PARENT_DIR.equals(token)) {
        // A ".." with nothing left to pop escapes the root. The whole result is then null, e.g.
        // "../x" or "a/../../x".
        if (!tokens.isEmpty()) {
          tokens.remove(tokens.size() - 1);
        } else {
          safe = false;
          break;
        }
      } else {
        if (!CURRENT_DIR.equals(token)) {
          tokens.add(token);
        }
      }
    }

    String absolute = null;
    if (safe) {
      StringBuilder buf = new StringBuilder();
      Iterator<String> it = tokens.iterator();
      while (it.hasNext()) {
        buf.append(it.next());
        if (it.hasNext()) {
          buf.append("/");
        }
      }

      if (keepSlash && !tokens.isEmpty()) {
        buf.append("/");
      }
      absolute = buf.toString();
    }


    if (log.isInfoEnabled()) log.info("Getting absolute path: " + path + " -> " + absolute);

    return absolute;
  }


  // shortcut for absolutePath(toRelativePath(path))
  private static String normalizePath(String path) {
    return absolutePath(toRelativePath(path));
  }

  /**
   * Convert a servlet resource path to a path relative to servlet context. Current fast version doesn't account for ".." and "." paths, those will be
   * ignored.
   * 
   * @param path the path to a servlet resource (within the servlet context, ie. <tt>/WEB-INF/classes/rebel.xml</tt>)
   * @return the path to the resource, relative to the servlet context, ie. <tt>WEB-INF/classes/rebel.xml</tt>
   */
  private static String toRelativePath(String path) {
    // Backslashes become "/" before collapsing, so "\WEB-INF\web.xml" turns into
    // "WEB-INF/web.xml".
    String deslashed = replaceBackslashes(path);
    String collapsed = collapseSlashes(deslashed);

    String servletPath = collapsed;
    // Only one leading slash is removed; collapsing first guarantees there is at most one.
    if (servletPath.startsWith("/")) {
      servletPath = servletPath.substring(1);
    }

    return servletPath;
  }

  /**
   * The regex matches a single literal backslash.
   */
  private static final Pattern BACKSLASH_PATTERN = Pattern.compile("\\\\");

  private static String replaceBackslashes(String path) {
    return BACKSLASH_PATTERN.matcher(path).replaceAll("/");
  }

  /**
   * Runs of "/" shrink to one, e.g. "a//b///c" gives "a/b/c". Other characters pass through
   * unchanged.
   */
  private static String collapseSlashes(String input) {
    StringBuilder result = new StringBuilder();

    boolean wasSlash = false;
    char[] chars = input.toCharArray();
    for (char c : chars) {
      if (c == '/') {
        if (!wasSlash) {
          result.append(c);
          wasSlash = true;
        }
      } else {
        wasSlash = false;
        result.append(c);
      }
    }

    return result.toString();
  }

  private static final String CURRENT_DIR = ".";
  private static final String PARENT_DIR = "..";
  private static final String SUFFIX_CURRENT = "/" + CURRENT_DIR;
  private static final String INFIX_CURRENT = "/" + CURRENT_DIR + "/";

}
