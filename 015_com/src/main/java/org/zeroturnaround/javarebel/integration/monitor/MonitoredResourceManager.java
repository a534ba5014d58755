/*
 * Keeps, for each builder object, the configuration URLs, scanned directories and scanned sources
 * registered for it, so that callers can later ask which configurations have changed. A caller
 * binds a builder to its thread with beginConf, makes registrations that find that builder through
 * getConf, and unbinds it with endConf; overloads that take a builder argument skip the
 * thread-local. Managers sit in a synchronized weak identity map keyed by builder. getOrCreate
 * adds a manager on the first registration, and get never creates one. modified(builder) asks each
 * registered MonitoredResource whether it changed, at most once per configured interval.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class MonitoredResourceManager {

  private static final Logger log = LoggerFactory.getLogger("MonitoredResourceManager");

  /** Current builder */
  private static final ThreadLocal builderLocal = new ThreadLocal();

  // Binds the builder for the calling thread only, so other threads keep their own value;
  // registrations without a builder argument log an error when nothing is bound.
  public static void beginConf(Object builder) {
    builderLocal.set(builder);
  }

  public static void endConf() {
    // Sets null rather than removing the entry; after this getConf returns null and builder-less
    // registrations are refused.
    builderLocal.set(null);
  }

  public static Object getConf() {
    return builderLocal.get();
  }

  /** Currently active builders */
  private static final Map managersPerBuilder = Collections.synchronizedMap(new WeakIdentityHashMap());

  /** Mapping to used classes */
  private static final Map classToURL = Collections.synchronizedMap(new WeakHashMap());

  // Synchronized on the class so it cannot interleave with getOrCreate; returns null for a builder
  // that never registered anything.
  private synchronized static MonitoredResourceManager get(Object o) {
    return (MonitoredResourceManager) managersPerBuilder.get(o);
  }

  // The check and the put run under the class lock, so two threads registering for the same
  // builder share one manager.
  private synchronized static MonitoredResourceManager getOrCreate(Object o) {
    MonitoredResourceManager mgr = (MonitoredResourceManager) managersPerBuilder.get(o);
    if (mgr == null) {
      mgr = new MonitoredResourceManager();
      managersPerBuilder.put(o, mgr);
    }
    return mgr;
  }

  // Read once when the class loads. modified() returns an empty set when called within this many
  // milliseconds of the previous full check.
  private static final long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  // Keyed by URL, with the MonitoredResource built in register as the value; nothing here removes
  // entries.
  private final Map monitoredConfs = Collections.synchronizedMap(new HashMap());

  private final Set monitoredDirs = new HashSet();
  private final List rebelSources = new ArrayList();

  // Starts at construction time, so the first real check happens only one interval after the
  // manager is created.
  private long lastCheck = System.currentTimeMillis();

  /**
   * @return names of modified monitored resources.
   */
  public static Set<String> modified(Object builder) {
    MonitoredResourceManager mgr = get(builder);
    // A builder without a manager gets an immutable empty set, never null.
    if (mgr == null) return Collections.emptySet();
    return mgr.modified();
  }

  private synchronized Set modified() {
    // Example: with interval 2000 and lastCheck 10000, a call at 11500 returns an empty set, and a
    // call at 12000 polls every resource.
    if (System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL) {
      return Collections.emptySet();
    }

    Set modified = new HashSet();

    // Copies the entries into an array so that the loop does not iterate the synchronized map's
    // live view while each resource's modified() runs.
    Map.Entry[] arr = (Map.Entry[]) monitoredConfs.entrySet().toArray(new Map.Entry[0]);

    for (int i = 0; i < arr.length; i++) {
      MonitoredResource mf = (MonitoredResource) arr[i].getValue();
      if (mf.modified()) {
        modified.add(mf.toString());
      }
    }

    // Taken after the poll, so the interval counts from the end of the scan.
    lastCheck = System.currentTimeMillis();

    return modified;
  }

  /**
   * Registers rebel source for checking if it's necessary to re-scan it.
   */
  public static void registerScannedRebelSource(RebelSource rs) {
    Object builder = getConf();
    if (builder == null) {
      // The source is dropped after logging, and nothing is thrown to the caller.
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }

    MonitoredResourceManager mgr = getOrCreate(builder);
    // contains uses equals, so the list holds each source once, in order of first registration.
    if (!mgr.rebelSources.contains(rs))
      mgr.rebelSources.add(rs);
  }

  /**
   * Gets all rebel sources
   */
  public static Collection getScannedRebelSource() {
    MonitoredResourceManager mgr = get(getConf());
    // Returns null, not an empty collection, when this thread's builder has no manager.
    if (mgr == null) return null;

    return mgr.rebelSources;
  }

  /**
   * Registers directory for checking if it's necessary to re-scan it.
   */
  public static void registerScannedDir(File dir) {
    // Null and non-directory paths are ignored silently, before the builder is checked.
    if (dir == null || !dir.isDirectory()) return;

    Object builder = getConf();
    if (builder == null) {
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }

    // monitoredDirs is a set, so registering an equal File again has no effect.
    getOrCreate(builder).monitoredDirs.add(dir);
  }

  /**
   * Gets all directories
   */
  public static Collection getScannedDir() {
    MonitoredResourceManager mgr = get(getConf());
    if (mgr == null) return null;

    return mgr.monitoredDirs;
  }

  // These four overloads use the builder bound to the current thread, which may be null.
  public static void registerConf(Class cls) {
    registerConf(cls, getConf());
  }

  public static void registerConf(ClassLoader ccl, String resource) {
    registerConf(ccl, resource, getConf());
  }

  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }

  public static void registerConf(String conf) {
    registerConf(conf, getConf());
  }

  public static void registerConf(Class cls, Object builder) {
    if (cls == null) return;

    registerConf(toURL(cls), builder);
  }

  public static void registerConf(ClassLoader ccl, String resource, Object builder) {
    registerConf(toURL(ccl, resource), builder);
  }

  private static URL toURL(Class cls) {
    // Cached per Class in a weak map, so a cached class can still be collected.
    URL url = (URL) classToURL.get(cls);
    if (url != null) {
      return url;
    }
    url = toURL(cls.getClassLoader(), cls.getName());
    // A null result is not cached, so a failed lookup is tried again on the next call.
    if (url != null) {
      classToURL.put(cls, url);
    }

    return url;
  }

  private static URL toURL(ClassLoader ccl, String resource) {
    StopWatch sw = log.createStopWatch("MonitoredResourceManager#toURL");

    try {

      // A null loader, such as the one getClassLoader returns for bootstrap classes, gives null;
      // the finally block still stops the watch.
      if (ccl == null) return null;

      // Example: "com.example.Foo" becomes the resource path "com/example/Foo.class".
      return ccl.getResource(resource.replace('.', '/') + ".class");

    } finally {
      sw.stop();
    }
  }

  public static void registerConf(String conf, Object builder) {
    if (conf == null) return;

    URL url;
    try {
      // conf must be a complete URL; a bare path like "conf/app.xml" throws MalformedURLException
      // and is logged and dropped.
      url = new URL(conf);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + conf + "'.");
      log.error(e);
      return;
    }
    registerConf(url, builder);
  }

  public static void registerConf(URL url, Object builder) {
    if (url == null) return;

    // Jar URLs and the bundleresource protocol are skipped before the builder check, so they never
    // produce a warning.
    if (ResourceUtils.isJarURL(url) || "bundleresource".equals(url.getProtocol())) return;

    if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }

    getOrCreate(builder).register(url);
  }

  /* Checks if file is already registered for monitoring */
  public static boolean confRegistered(String conf, Object builder) {
    if (conf == null) return false;

    MonitoredResourceManager mgr = get(builder);
    if (mgr == null) return false;

    URL url;
    try {
      url = new URL(conf);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + conf + "'.");
      log.error(e);
      return false;
    }
    // Matches only a URL string equal to the one registered, since the map is keyed by the parsed
    // URL.
    return mgr.monitoredConfs.containsKey(url);
  }

  private synchronized void register(URL url) {
    // check if already registered
    if (monitoredConfs.containsKey(url)) return;
    // Only URLs that resolve to an existing regular file, or that use the jndi protocol, are
    // monitored.
    if (!ResourceUtils.getFile(url).isFile() && !"jndi".equals(url.getProtocol())) {
      log.trace("Ignored non-file configuration in '{}'", url);
      return;
    }

    log.info("Monitoring configuration in '{}'", url);

    monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url)));
  }

}
