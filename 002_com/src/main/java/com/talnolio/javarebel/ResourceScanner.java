/*
 * Gathers, for one scan on the current thread, which root URLs are served by archive sources and
 * which resource labels under them also have native resources, then passes both maps to a new
 * SourceScanHelper. createScanHelper opens the scan in a thread-local, asks the class loader for
 * every URL of the path, builds the helper and closes the scan. Calls to registerResources on the
 * same thread while a scan is open add to that scan's maps, and outside a scan they do nothing.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;

public final class ResourceScanner {

  private static final Logger2 log = Logger2.getLogger("Core");
  /**
   * Scan in progress on this thread, set by beginScan and cleared by endScan, so each thread has
   * at most one scan at a time.
   */
  private static final ThreadLocal<ResourceScanner> current = new ThreadLocal<ResourceScanner>();

  private final String identity;
  /**
   * Maps a source's root URL string to the sources registered under it; lists allow the same
   * source to appear more than once for a root.
   */
  private final Map<String, Collection<RebelSource>> rebelResources = new HashMap<String, Collection<RebelSource>>();
  /**
   * Same shape as rebelResources, but keyed by the label of a resource that has native resources
   * under it.
   */
  private final Map<String, Collection<RebelSource>> nativeResources = new HashMap<String, Collection<RebelSource>>();

  private ResourceScanner() {
    identity = MiscUtil.identityToString(this);
  }

  public static ScanHelper createScanHelper(ClassLoader scannerClassLoader, String path) {
    // beginScan runs before the try, so a refused recursive scan never reaches the finally and the
    // outer scan's thread-local entry survives.
    ResourceScanner scanner = beginScan();
    StopWatch stopWatch = PerfTimer.start("ScanHelper#new");
    try {
      if (log.isInfoEnabled()) {
        log.info("Created scan helper '" + scanner.identity + "' for '" + path + "' in " + MiscUtil.identityToString(scannerClassLoader) + ".");
      }
      // An IOException from the class loader is rethrown unchecked.
      URL[] classpath = ResourceUtil.toURLs(scannerClassLoader.getResources(path));
      if (log.isInfoEnabled()) {
        log.info(scanner.identity + " Found '" + path + "' from '" + ArrayUtils2.arrayToString(classpath) + ".");
      }
      return scanner.createHelper(classpath, path);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // endScan runs in finally, so the thread is freed for its next scan even when the lookup or
      // helper creation fails.
      stopWatch.stop();
      endScan();
    }
  }

  public static void registerResources(ArchiveResourceSource archiveResourceSource, Resource[] allResources, Resource[] nativeResources) {
    if (archiveResourceSource == null) {
      return;
    }
    if (allResources == null || allResources.length == 0) {
      return;
    }
    ResourceScanner scanner = currentScan();
    if (scanner == null) {
      return;
    }
    // roots[j] lines up with sources[j]; each root is the URL string of that source's directory,
    // matched against resource URLs by plain string prefix.
    RebelSource[] sources = archiveResourceSource.getSources2();
    String[] roots = new String[sources.length];
    for (int j = 0; j < sources.length; j++) {
      roots[j] = IoUtil.getURL(sources[j].getDir()).toString();
    }
    for (int i = 0; i < allResources.length; i++) {
      for (int j = 0; j < roots.length; j++) {
        // A resource under several roots registers each matching source, so "file:/a/x.txt"
        // matches both the root "file:/a/" and the root "file:/".
        if (allResources[i].toURL().toString().startsWith(roots[j])) {
          scanner.addRebelResource(roots[j], sources[j]);
          // The native key is the resource's own label rather than the source root; a resource
          // that is not a LabeledResource gives null, which hasResourceUnder rejects.
          final String root = resourceRoot(allResources[i]);
          if (hasResourceUnder(root, nativeResources)) {
            scanner.addNativeResource(root, sources[j]);
          }
        }
      }
    }
  }

  private static boolean hasResourceUnder(String prefix, Resource[] resources) {
    if (prefix == null) {
      return false;
    }
    if (resources == null || resources.length == 0) {
      return false;
    }
    for (int i = 0; i < resources.length; i++) {
      Resource r = resources[i];
      // A resource whose toURL throws is logged and skipped, so one bad entry does not end the
      // search.
      try {
        URL res = r.toURL();
        if (res != null && res.toString().startsWith(prefix)) {
          return true;
        }
      } catch (RuntimeException e) {
        log.error(null, e);
      }
    }
    return false;
  }

  private static String resourceRoot(Resource resource) {
    if (resource instanceof LabeledResource) {
      LabeledResource lr = (LabeledResource) resource;
      return lr.getLabel();
    }
    return null;
  }

  private void addRebelResource(String root, RebelSource source) {
    if (log.isInfoEnabled()) {
      log.info(identity + " found rebel resource '" + root + "' from " + source + ".");
    }
    getOrCreateSources(rebelResources, root).add(source);
  }

  private void addNativeResource(String root, RebelSource source) {
    if (log.isInfoEnabled()) {
      log.info(identity + " found native resource '" + root + "' for " + source + ".");
    }
    getOrCreateSources(nativeResources, root).add(source);
  }

  private ScanHelper createHelper(URL[] classpath, String path) {
    return new SourceScanHelper(rebelResources, nativeResources, classpath, path);
  }

  /**
   * Creates the list on first use, so later adds for the same root accumulate in one list.
   */
  private static Collection<RebelSource> getOrCreateSources(Map<String, Collection<RebelSource>> map, String resource) {
    Collection<RebelSource> existing = map.get(resource);
    if (existing == null) {
      existing = new ArrayList<RebelSource>();
      map.put(resource, existing);
    }
    return existing;
  }

  private static ResourceScanner currentScan() {
    return current.get();
  }

  private static ResourceScanner beginScan() {
    ResourceScanner scan = new ResourceScanner();
    // A nested scan on the same thread is refused, so an inner scan cannot replace the outer one
    // and then clear it on exit.
    if (currentScan() != null) {
      throw new IllegalStateException("Can not handle recursive scan.");
    }
    current.set(scan);
    return scan;
  }

  private static void endScan() {
    current.set(null);
  }

}
