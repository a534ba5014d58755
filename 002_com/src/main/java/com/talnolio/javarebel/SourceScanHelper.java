/*
 * Decides, for each resource a scan finds under a classpath root, whether the scan should include
 * it. The constructor normalizes the keys of ResourceScanner's maps, adds a second key for each
 * bundle URL that resolves to a different address, and attaches native sources that sit under a
 * scanned root to that root as PrefixedRebelSource wrappers. accept then includes a path that a
 * rebel source accepts, excludes a path that a native source for the root actually holds, and
 * otherwise includes the path unless the root has rebel sources.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ScanHelper;

class SourceScanHelper implements ScanHelper {

  private static final Logger log = LoggerFactory.getLogger("Core-Scan");

  /**
   * Maps root to source that contains resources for root.
   */
  private final Map<String, RebelSource[]> rebelSources;

  /**
   * Maps native root to source that contains resources for root.
   */
  private final Map<String, RebelSource[]> nativeSources;

  /**
   * Builds the lookup tables of rebel and native sources by normalized root.
   */
  SourceScanHelper(Map<String, Collection<RebelSource>> rebelSources,
                   Map<String, Collection<RebelSource>> nativeSources,
                   URL[] classpath, String resource) {
    // Each classpath URL loses the scanned resource path from its end, so it names a root:
    // "file:/app/classes/com/x/" with resource "com/x/" normalizes to "file:/app/classes/com/x"
    // and then becomes "file:/app/classes/", keeping that last slash.
    String[] roots = buildRootPaths(classpath, resource);

    // The values stay the same collection objects as in the given map, so adding nested sources to
    // a root that already has a collection also changes the caller's collection and any alias that
    // shares it.
    nativeSources = addBundleAliases(nativeSources);

    this.rebelSources = prepareSources(rebelSources);
    // Only native sources get nested roots attached; rebel sources are only aliased and converted
    // to arrays.
    this.nativeSources = toSourceArrays(attachNestedRoots(roots, nativeSources));
  }

  private static Map<String, RebelSource[]> prepareSources(Map<String, Collection<RebelSource>> rebelSources) {
    return toSourceArrays(addBundleAliases(rebelSources));
  }

  /**
   * Turns each collection into an array once, so later calls to accept read fixed arrays.
   */
  private static Map<String, RebelSource[]> toSourceArrays(Map<String, Collection<RebelSource>> toAdapt) {
    Map<String, RebelSource[]> rv = new HashMap<String, RebelSource[]>();
    for (Iterator<Map.Entry<String, Collection<RebelSource>>> i = toAdapt.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, Collection<RebelSource>> entry = i.next();
      Collection<RebelSource> cl = entry.getValue();
      rv.put(entry.getKey(), cl.toArray(new RebelSource[cl.size()]));
    }
    return rv;
  }

  private static Map<String, Collection<RebelSource>> addBundleAliases(Map<String, Collection<RebelSource>> map) {
    Map<String, Collection<RebelSource>> newMap = new HashMap<String, Collection<RebelSource>>();
    for (Iterator<Map.Entry<String, Collection<RebelSource>>> i = map.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, Collection<RebelSource>> entry = i.next();
      final String key = entry.getKey();
      Collection<RebelSource> value = entry.getValue();

      // Every key is stored in normalized form; a key starting with "bundle" is also stored under
      // its resolved URL unless the normalized key already ends with that URL.
      String url = normalizePath(key);
      newMap.put(url, value);
      if (url.startsWith("bundle")) {
        String bundleUrl = resolveUrl(url);
        bundleUrl = normalizePath(bundleUrl);
        if (!url.endsWith(bundleUrl)) {
          newMap.put(bundleUrl, value);
          log.trace("Add alias for URL '{}' -> '{}'.", url, bundleUrl);
        }
      }
    }
    return newMap;
  }

  /**
   * Falls back to the input string when the resolver gives null or the string is not a valid URL.
   */
  private static String resolveUrl(String url) {
    try {
      URL actualUrl = BundleUrlResolver.resolveBundleUrl(new URL(url));
      if (actualUrl == null) {
        return url;
      }
      return actualUrl.toString();
    } catch (MalformedURLException e) {
      return url;
    }
  }

  private static String[] buildRootPaths(URL[] urls, String resource) {
    List<String> paths = new ArrayList<String>(urls.length);
    // The trailing slash is taken off the resource so that it matches the ends of normalized URLs,
    // which have lost their own slash.
    String resourceSuffix = StringUtils.removeEnd(resource, "/");
    for (int i = 0; i < urls.length; i++) {
      if (urls[i] != null) {
        // Null classpath entries are skipped.
        paths.add(StringUtils.removeEnd(normalizePath(urls[i].toString()), resourceSuffix));
      }
    }
    return paths.toArray(new String[paths.size()]);
  }

  private static Map<String, Collection<RebelSource>> attachNestedRoots(String[] roots,
                                                                        Map<String, Collection<RebelSource>> sources) {
    // Look for sources in sources who are under roots,
    // and attach those to roots.
    Set<String> all = new HashSet<String>();
    all.addAll(Arrays.asList(roots));
    all.addAll(sources.keySet());
    String[] sorted = all.toArray(new String[all.size()]);
    // After sorting, each string comes before every string it is a prefix of, so only later
    // entries need checking; "file:/a" sorts before "file:/a/lib".
    Arrays.sort(sorted);
    // The last sorted entry has nothing after it to nest, so the loop stops one early.
    for (int i = 0; i < sorted.length - 1; i++) {
      String root = sorted[i];
      String prefix = root;
      if (!prefix.endsWith("/")) {
        prefix = prefix + "/";
      }
      for (int j = i + 1; j < sorted.length; j++) {
        String nested = sorted[j];
        // An entry equal to the prefix itself (root followed by root/) is not nested.
        if (nested.startsWith(prefix) && !nested.equals(prefix)) {
          log.info("Found nested root '{}' in '{}'.", nested, root);
          Collection<RebelSource> nestedSources = sources.get(nested);
          if (nestedSources != null) {
            // For root "file:/a" and nested "file:/a/lib/x" the prefix is "file:/a/", so mapPath
            // is "lib/x".
            String mapPath = nested.substring(prefix.length());
            Collection<RebelSource> rootSources = sources.get(root);
            if (rootSources == null) {
              // If we have no exact root, create an empty collection to hold root paths.
              rootSources = new ArrayList<RebelSource>();
              sources.put(root, rootSources);
            }
            for (Iterator<RebelSource> k = nestedSources.iterator(); k.hasNext();) {
              RebelSource source = k.next();
              PrefixedRebelSource pfxSrc = new PrefixedRebelSource(source, mapPath);
              log.info("Attached nested root to '{}' source '{}'.", root, pfxSrc);
              rootSources.add(pfxSrc);
            }
          }
        }
      }
    }
    return sources;
  }

  @Override
  public boolean accept(String root, String resourcePath) {
    // Roots are normalized the same way as the map keys, so "file:/app/lib/" and "file:/app/lib"
    // find the same entry.
    String normRoot = normalizePath(root);
    RebelSource[] landRebelSources = rebelSources.get(normRoot);
    boolean rebelOnly = false;
    if (landRebelSources != null) {
      // rebelOnly is set once the root has any rebel source, even when none of them accepts this
      // path.
      rebelOnly = (landRebelSources.length > 0);
      for (int i = 0; i < landRebelSources.length; i++) {
        if (landRebelSources[i].acceptPath(resourcePath)) {
          log.trace("Include rebel '{}' from {}.", resourcePath, landRebelSources[i]);
          return true;
        }
      }
    }
    RebelSource[] loadRebelSources = nativeSources.get(normRoot);
    // Once any native source exists for the root, it alone decides: if one holds the file the path
    // is excluded, otherwise it is included, and rebelOnly is not consulted.
    if (loadRebelSources != null && loadRebelSources.length > 0) {
      for (int i = 0; i < loadRebelSources.length; i++) {
        if (isResourcePresent(loadRebelSources[i], resourcePath)) {
          log.info("Exclude native '{}' from '{}' rebel {}.", resourcePath, normRoot, loadRebelSources[i]);
          return false;
        }
      }
      log.trace("Include native '{}' from '{}'.", resourcePath, normRoot);
      return true;
    }
    // A root with rebel sources but no native ones includes only the paths that a rebel source
    // accepted earlier in the method.
    if (rebelOnly) {
      log.trace("Exclude rebel '{}' from '{}'.", resourcePath, normRoot);
      return false;
    } else {
      log.trace("Include default '{}' from '{}'.", resourcePath, normRoot);
      return true;
    }
  }

  /**
   * Removes one trailing slash, escapes spaces as %20, turns platform separators into "/", and
   * adds a slash after "file:" when one is missing; "file:app/my lib/" becomes
   * "file:/app/my%20lib". The slash fix changes every "file:" in the string, and only when the
   * first "/" comes after the first "file:".
   */
  private static String normalizePath(String url) {
    if (url == null) {
      return null;
    }
    url = StringUtils.removeEnd(url, "/");
    url = StringUtils.replace(url, " ", "%20");//quickndirty way of dealing with spaces in path
    url = url.replace(File.separatorChar, '/');
    int filePos = url.indexOf("file:");
    if (filePos != -1 && filePos + 5 < url.length() && url.charAt(filePos + 5) != '/' && url.indexOf('/') > filePos) {
      //java.net.URL only supports some sort of file uri's. here we fix file:<filepath> into file:/<filepath>
      url = url.replace("file:", "file:/");
    }
    return url;
  }

  /**
   * A prefixed wrapper is unwrapped and its prefix removed before the check. A FileExistence
   * source answers directly; any other source must accept the path and have the file on disk under
   * its directory.
   */
  private static boolean isResourcePresent(RebelSource source, String resourcePath) {
    RebelSource s = source;
    if (source instanceof PrefixedRebelSource) {
      PrefixedRebelSource pfxSrc = (PrefixedRebelSource) source;
      resourcePath = pfxSrc.stripPrefix(resourcePath);
      s = pfxSrc.source;
    }
    if (s instanceof FileExistence) {
      return ((FileExistence) s).fileExists(resourcePath, false);
    } else {
      if (s.acceptPath(resourcePath)) {
        return new File(s.getDir(), resourcePath).exists();
      }
    }
    return false;
  }

}
