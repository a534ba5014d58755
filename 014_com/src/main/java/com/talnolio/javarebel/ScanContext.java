/*
 * Collects, for one class loader resource lookup, which rebel source directories supplied results
 * and which of those results also exist among the original results, then turns both maps into a
 * ResourceScanHelper. createScanHelper opens a context in a thread local, calls getResources, and
 * clears the context in a finally block. collectSources records anything only when it runs on the
 * same thread while such a context is open, so its calls must happen during that getResources
 * lookup. A second scan started on a thread that already has an open scan is rejected.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Gathers scanned class resources from different sources.
 */
public final class ScanContext {

  /** Logger. */
  private static final CoreLogger log = CoreLogger.getInstance("Core");

  /** Current scan context thread local. */
  private static final ThreadLocal<ScanContext> currentScan = new ThreadLocal<ScanContext>();

  /** Identity for the logging. */
  private final String identity;

  /** Rebel resources collected. */
  private final Map<String, Collection<RebelSource>> rebelSourcesByPath = new HashMap<String, Collection<RebelSource>>();

  /** Native resources collected. */
  private final Map<String, Collection<RebelSource>> nativeSourcesByPath = new HashMap<String, Collection<RebelSource>>();

  /**
   * The identity prefixes every log line so that interleaved scans can be told apart.
   */
  private ScanContext() {
    identity = MiscUtil.identityToString(this);
  }

  /**
   * Creates and fills resource scan helper.
   */
  public static ScanHelper createScanHelper(ClassLoader cl, String resource) {
    // startScan sits outside the try, so when it throws for a nested scan, endScan does not run
    // and the outer scan's context stays in place.
    ScanContext context = startScan();
    try {
      if (log.isInfoEnabled()) {
        log.info("Created scan helper '" + context.identity + "' for '" + resource + "' in " + MiscUtil.identityToString(cl) + ".");
      }
      // The context is current during this call, so collectSources calls made on this thread while
      // resources are listed fill this context's maps.
      URL[] urls = ResourceUtil.toURLs(cl.getResources(resource));
      if (log.isInfoEnabled()) {
        log.info(context.identity + " Found '" + resource + "' from '" + ArrayUtils.arrayToString(urls) + ".");
      }
      // The helper is built from the collected maps before the finally block clears the thread
      // local.
      return context.newScanHelper(urls, resource);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      // Clearing the thread local makes later collectSources calls on this thread return without
      // recording anything.
      endScan();
    }
  }

  /**
   * Collects rebel sources from resources.
   *
   * @param source source
   * @param rebel rebel's scanned value
   * @param de the original scanned value
   */
  public static void collectSources(ExtendedResourceSource source, Resource[] rebel, Resource[] de) {
    if (source == null) {
      return;
    }
    if (rebel == null || rebel.length == 0) {
      return;
    }

    ScanContext current = getCurrent();
    if (current == null) {
      return;
    }

    // roots[i] is the file URL of sources[i]'s directory, for example "file:/work/classes/", so
    // both arrays share an index.
    RebelSource[] sources = source.getSources2();
    String[] roots = new String[sources.length];
    for (int i = 0; i < sources.length; i++) {
      roots[i] = fileToUrl(sources[i].getDir()).toString();
    }

    // Looking for the resources.
    for (int i = 0; i < rebel.length; i++) {
      for (int j = 0; j < roots.length; j++) {
        // A rebel resource is attributed to every source whose root URL string is a prefix of its
        // URL; "file:/work/classes/com/A.class" matches the root "file:/work/classes/". Because
        // the root is recorded once per matching resource, the same source can appear several
        // times in a list.
        if (rebel[i].toURL().toString().startsWith(roots[j])) {
          // Collect rebel resources.
          current.addRebelResource(roots[j], sources[j]);

          // Checks if the resource exist in the original classloader.
          String path = pathOf(rebel[i]);
          // path is the root URL for a RootedResource and null for other resources; null never
          // matches, so no native entry is made.
          boolean exists = matchesAnyResource(path, de);
          if (exists) {
            // Native entries are keyed by the resource's root URL, not by the source directory
            // root used for rebel entries.
            current.addNativeResource(path, sources[j]);
          }
        }
      }
    }
  }

  /**
   * Returns true when any original resource's URL starts with path; resources whose URL is null
   * are skipped.
   */
  private static boolean matchesAnyResource(String path, Resource[] resources) {
    if (path == null) {
      return false;
    }
    if (resources == null || resources.length == 0) {
      return false;
    }

    for (int i = 0; i < resources.length; i++) {
      Resource r = resources[i];
      try {
        URL url = r.toURL();
        if (url == null) {
          continue;
        }
        if (url.toString().startsWith(path)) {
          return true;
        }
      }
      catch (RuntimeException e) {
        // A resource whose toURL fails is logged and skipped, so one bad entry does not end the
        // scan.
        log.error(null, e);
      }
    }
    return false;
  }

  private static String pathOf(Resource resource) {
    if (resource instanceof RootedResource) {
      RootedResource r = (RootedResource)resource;
      return r.getRootUrl();
    }
    return null;
  }

  /**
   * Adds rebel resource into map.
   *
   * @param path normalized name
   * @param source source
   */
  private void addRebelResource(String path, RebelSource source) {
    if (log.isInfoEnabled()) {
      log.info(identity + " found rebel resource '" + path + "' from " + source + ".");
    }
    getOrCreateSources(rebelSourcesByPath, path).add(source);
  }

  /**
   * Adds native resource into the map.
   *
   * @param path normalized name
   * @param source source
   */
  private void addNativeResource(String path, RebelSource source) {
    if (log.isInfoEnabled()) {
      log.info(identity + " found native resource '" + path + "' for " + source + ".");
    }
    getOrCreateSources(nativeSourcesByPath, path).add(source);
  }

  /**
   * Create new instance of scan helper.
   */
  private ScanHelper newScanHelper(URL[] urls, String resource) {
    return new ResourceScanHelper(rebelSourcesByPath, nativeSourcesByPath, urls, resource);
  }

  private static Collection<RebelSource> getOrCreateSources(Map<String, Collection<RebelSource>> map, String path) {
    Collection<RebelSource> sources = map.get(path);
    if (sources == null) {
      sources = new ArrayList<RebelSource>();
      map.put(path, sources);
    }
    return sources;

  }

  private static ScanContext getCurrent() {
    return currentScan.get();
  }

  /**
   * The new context is created before the check, so on a nested call it is simply discarded.
   */
  private static ScanContext startScan() {
    ScanContext context = new ScanContext();
    if (getCurrent() != null) {
      throw new IllegalStateException("Can not handle recursive scan.");
    }
    currentScan.set(context);
    return context;
  }

  private static void endScan() {
    currentScan.set(null);
  }

  /**
   * A directory whose File cannot be turned into a URL aborts collection with an unchecked
   * exception.
   */
  private static URL fileToUrl(File file) {
    try {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
