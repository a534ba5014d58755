package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Contains filtering logic for the scanned resources.
 */
class ResourceScanHelper implements ScanHelper {

  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger("Core-Scan");

  /** Rebel sources, the key is the URL, value is the corresponding source. */
  private final Map<String, RebelSource[]> rebelSources;

  /** Native sources, the key is URL, value is the corresponding source. */
  private final Map<String, RebelSource[]> nativeSources;

  ResourceScanHelper(Map<String, Collection<RebelSource>> rebelSourcesMap, Map<String, Collection<RebelSource>> nativeSourcesMap, URL[] urls, String resource) {
    String[] roots = resolveRoots(urls, resource);
    nativeSourcesMap = withBundleAliases(nativeSourcesMap);

    this.rebelSources = toSourceArrays(rebelSourcesMap);
    // Nested roots are attached only to native sources; rebel lookups use exact URL keys.
    this.nativeSources = toArrayMap(attachNestedRoots(roots, nativeSourcesMap));
  }

  private static Map<String, RebelSource[]> toSourceArrays(Map<String, Collection<RebelSource>> src) {
    src = withBundleAliases(src);
    return toArrayMap(src);
  }

  private static Map<String, RebelSource[]> toArrayMap(Map<String, Collection<RebelSource>> map) {
    Map<String, RebelSource[]> res = new HashMap<String, RebelSource[]>();
    for (Map.Entry<String, Collection<RebelSource>> e : map.entrySet()) {
      Collection<RebelSource> c = e.getValue();
      res.put(e.getKey(), c.toArray(new RebelSource[c.size()]));
    }
    return res;
  }

  /**
   * Add bundle URL aliases into the map.
   *
   * @param src source
   * @return destination
   */
  private static Map<String, Collection<RebelSource>> withBundleAliases(Map<String, Collection<RebelSource>> src) {
    Map<String, Collection<RebelSource>> res = new HashMap<String, Collection<RebelSource>>();
    for (Map.Entry<String, Collection<RebelSource>> e : src.entrySet()) {
      String url = e.getKey();
      Collection<RebelSource> c = e.getValue();

      String normalized = normalizeUrl(url);

      // Adds as url.
      res.put(normalized, c);

      // Adds as resolved url.
      if (normalized.startsWith("bundle")) {
        // The alias key and the original key share the same collection object.
        String resolved = normalizeUrl(resolveBundleUrl(normalized));
        // No alias is added when unwrapping returned the URL unchanged, because the result then
        // equals the normalized string.
        if (!normalized.endsWith(resolved)) {
          res.put(resolved, c);
          log.trace("Add alias for URL '{}' -> '{}'.", normalized, resolved);
        }
      }

    }
    return res;
  }

  private static String resolveBundleUrl(String s) {
    try {
      URL url = unwrapBundleUrl(new URL(s));
      if (url == null) {
        return s;
      }
      return url.toString();
    }
    catch (MalformedURLException e) {
      return s;
    }
  }

  /**
   * Unwraps Apache Felix and Eclipse OSGi URL to FILE URL.
   * Has no effect on other URLs.
   *
   * @param url url
   * @return unwrapped FILE URL or <code>null</code>.
   */
  private static URL unwrapBundleUrl(URL url) {
    if (!url.getProtocol().startsWith("bundle")) {
      return url;
    }

    try {
      URLConnection connection = url.openConnection();
      if (connection == null) {
        return url;
      }
      boolean felix = "org.apache.felix.framework.URLHandlersBundleURLConnection".equals(connection.getClass().getName());
      boolean eclipse = "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(connection.getClass().getName());
      if (!felix && !eclipse) {
        return url;
      }
      Method getLocalURLMethod = connection.getClass().getDeclaredMethod("getLocalURL");
      getLocalURLMethod.setAccessible(true);
      // Reflective access to getLocalURL. Any failure, or a connection of another class, leaves
      // the bundle URL unaliased.
      return (URL)getLocalURLMethod.invoke(connection);
    }
    catch (Throwable e) {
      return url;
    }
  }

  /**
   * Creates and fill set of roots.
   * <p>
   * Normalizes URLs and appends the resource.
   * </p>
   *
   * @param urls URLs
   * @param resource resources
   * @return roots
   */
  private static String[] resolveRoots(URL[] urls, String resource) {
    List<String> roots = new ArrayList<String>(urls.length);
    String resourceSuffix = StringUtils.ensureSuffix(resource, "/");
    for (int i = 0; i < urls.length; i++) {
      if (urls[i] != null) {
        String s = normalizeUrl(urls[i].toString());
        s = StringUtils.ensureSuffix(s, resourceSuffix);
        roots.add(s);
      }
    }
    return roots.toArray(new String[roots.size()]);
  }

  /**
   * Look for the nested roots.
   */
  private static Map<String, Collection<RebelSource>> attachNestedRoots(String[] urls, Map<String, Collection<RebelSource>> sources) {
    // Join root and URLs.
    Collection<String> join = new HashSet<String>();
    join.addAll(Arrays.asList(urls));
    join.addAll(sources.keySet());
    String[] all = join.toArray(new String[join.size()]);
    // After sorting, a prefix comes before every string that starts with it, so scanning only
    // later entries finds all nested roots.
    Arrays.sort(all);

    // Attach nested roots.
    for (int i = 0; i < all.length - 1; i++) {
      String prefix = all[i];
      String slashedPrefix = prefix;
      if (!slashedPrefix.endsWith("/")) {
        slashedPrefix += "/";
      }
      for (int j = i + 1; j < all.length; j++) {
        String nestedRoot = all[j];
        // Matching against the slashed prefix keeps a sibling such as "file:/a/bx/" from counting
        // as nested under "file:/a/b".
        if (nestedRoot.startsWith(slashedPrefix) && !nestedRoot.equals(slashedPrefix)) {
          log.info("Found nested root '{}' in '{}'.", nestedRoot, prefix);
          // Find nested root sources.
          Collection<RebelSource> from = sources.get(nestedRoot);
          if (from == null) {
            // We are not interested in root that don't have sources
            continue;
          }

          // Wrap sources.
          String nestedRootSuffix = nestedRoot.substring(slashedPrefix.length());
          // These collections are the same objects that the constructor's map holds, so nested
          // sources added here appear there too.
          Collection<RebelSource> to = sources.get(prefix);
          if (to == null) {
            to = new ArrayList<RebelSource>();
            sources.put(prefix, to);
          }
          for (RebelSource rs : from) {
            NestedRebelSource nested = new NestedRebelSource(rs, nestedRootSuffix);
            log.info("Attached nested root to '{}' source '{}'.", prefix, nested);
            to.add(nested);
          }
        }
      }

    }
    return sources;
  }

  /** @see ScanHelper#accept(String, String) */
  public boolean accept(String url, String path) {
    String normalizedUrl = normalizeUrl(url);

    // Checks rebel sources include.
    boolean rebel = false;
    // Decision order: a rebel source accepting the path includes it, then a native source that
    // shadows it excludes it, then any other path under a URL with rebel sources is excluded, and
    // everything else is included.
    RebelSource[] s = rebelSources.get(normalizedUrl);
    if (s != null) {
      rebel = s.length > 0;
      for (int i = 0; i < s.length; i++) {
        if (s[i].acceptPath(path)) {
          log.trace("Include rebel '{}' from {}.", path, s[i]);
          return true;
        }
      }
    }

    // Checks native resources exclude.
    s = nativeSources.get(normalizedUrl);
    if (s != null && s.length > 0) {
      for (int i = 0; i < s.length; i++) {
        // A native resource is excluded only when a source both accepts the path and really has
        // the file in its directory, so the rebel copy replaces the original.
        if (s[i].acceptPath(path) && existsInSource(s[i], path)) {
          log.info("Exclude native '{}' from '{}' rebel {}.", path, normalizedUrl, s[i]);
          return false;
        }
      }
      log.trace("Include native '{}' from '{}'.", path, normalizedUrl);
      // Once the URL has native sources and none shadows the path, it is included, even if the
      // same URL also had rebel sources.
      return true;
    }

    // The URL has rebel sources, but none accepted the path and there is no native entry.
    if (rebel) {
      // Filter out native resources from rebel sources.
      log.trace("Exclude rebel '{}' from '{}'.", path, normalizedUrl);
      return false;
    }

    // Include everything else.
    log.trace("Include default '{}' from '{}'.", path, normalizedUrl);
    return true;
  }

  /**
   * Normalizes the URL: ensures a trailing slash and encodes spaces.
   */
  private static String normalizeUrl(String u) {
    if (u == null) {
      return null;
    }
    String url = u;
    url = StringUtils.ensureSuffix(url, "/");
    // Example: "file:/my dir" becomes "file:/my%20dir/", so raw and encoded forms of a URL give
    // one key.
    url = StringUtils.replace(url, " ", "%20");
    return url;
  }

  private static boolean existsInSource(RebelSource source, String path) {
    if (source instanceof NestedRebelSource) {
      // Fix path prefix for the nested sources.
      path = ((NestedRebelSource)source).stripPrefix(path);
    }
    // For nested sources the prefix is stripped first, because the file lives under the parent's
    // directory without it.
    return new File(source.getDir(), path).exists();
  }

}
