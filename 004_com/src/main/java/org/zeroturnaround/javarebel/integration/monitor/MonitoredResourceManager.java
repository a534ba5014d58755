/*
 * Tracks configuration resources for change detection, with one manager per builder object held in
 * a synchronized static map. The registerConf overloads turn a class, a class name, or a URL
 * string into a URL. They then register it with the builder's manager, creating that manager on
 * first use. The builder is either passed in or taken from a thread-local, so one-argument
 * registrations must happen between beginConf and endConf on the same thread. modified(builder)
 * sweeps the registered resources and returns the string forms of changed ones, at most once per
 * configured check interval.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class MonitoredResourceManager {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Holds the builder for the current thread. The one-argument registerConf overloads read it, and
   * if it is null their registration is logged as a warning and skipped.
   */
  private static final ThreadLocal<Object> builderLocal = new ThreadLocal<Object>();

  public static void beginConf(Object builder) {
    builderLocal.set(builder);
  }
  public static void endConf() {
    builderLocal.set(null);
  }

  public static Object getConf() {
    return builderLocal.get();
  }

  /**
   * Maps each builder to its own manager. Reads and creation go through the synchronized static
   * methods below, so two threads cannot create two managers for the same builder.
   */
  private static final Map<Object, MonitoredResourceManager> managersPerBuilder = Collections.synchronizedMap(new WeakIdentityHashMap<Object, MonitoredResourceManager>());

  private static synchronized MonitoredResourceManager get(Object builder) {
    return managersPerBuilder.get(builder);
  }

  /**
   * Check and put run under the class lock; a second call for the same builder returns the manager
   * created by the first.
   */
  private static synchronized MonitoredResourceManager getOrCreate(Object builder) {
    MonitoredResourceManager manager = managersPerBuilder.get(builder);
    if (manager == null) {
      manager = new MonitoredResourceManager();
      managersPerBuilder.put(builder, manager);
    }
    return manager;
  }

  /**
   * Minimum number of milliseconds between two sweeps in modified(), read once when the class
   * loads.
   */
  private static final long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();;

  /**
   * Registered resources keyed by URL; registering a URL again replaces its entry.
   */
  private final Map<URL, MonitoredResource> monitoredConfs = Collections.synchronizedMap(new HashMap<URL, MonitoredResource>());

  /**
   * Starts at construction time, so the first sweep can happen only one interval after the manager
   * is created.
   */
  private long lastCheck = System.currentTimeMillis();
  /**
   * An unknown builder yields an empty set, and no manager is created for it.
   */
  public static Set<String> modified(Object builder) {
    MonitoredResourceManager manager = get(builder);
    return manager == null ? Collections.<String>emptySet() : manager.modified();
  }
  /**
   * Throttled: with an interval of 3000 and lastCheck at 10000, any call before 13000 returns
   * empty without looking at the resources. lastCheck moves only after a full sweep.
   */
  private synchronized Set<String> modified() {
    if (System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL)
      return Collections.emptySet();
    Set<String> result = new HashSet<String>();
    Iterator<MonitoredResource> it = monitoredConfs.values().iterator();
    while (it.hasNext()) {
      MonitoredResource mr = it.next();
      if (mr.modified()) {
        result.add(mr.toString());
      }
    }
    lastCheck = System.currentTimeMillis();
    return result;
  }

  public static void registerConf(Class<?> klass) {
    registerConf(klass, getConf());
  }
  public static void registerConf(ClassLoader classLoader, String className) {
    registerConf(classLoader, className, getConf());
  }
  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }
  public static void registerConf(String url) {
    registerConf(url, getConf());
  }

  public static void registerConf(Class<?> klass, Object builder) {
    if (klass != null) {
      registerConf(klass.getClassLoader(), klass.getName(), builder);
    }
  }

  /**
   * Maps a class name to its class-file resource, e.g. "a.b.C" becomes "a/b/C.class". If
   * getResource returns null, the URL overload ignores it.
   */
  public static void registerConf(ClassLoader classLoader, String className, Object builder) {
    if (classLoader != null) {
      registerConf(
          classLoader.getResource(className.replace('.', '/') + ".class"), builder);
    }
  }

  /**
   * A malformed string is logged and dropped; nothing is registered.
   */
  public static void registerConf(String url, Object builder) {
    if (url == null)
      return;
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(e);
      return;
    }
    registerConf(u, builder);
  }

  /**
   * A missing builder is reported as an error but not thrown, so callers continue.
   */
  public static void registerConf(URL url, Object builder) {
    if (url == null)
      return;
    if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    getOrCreate(builder).register(url);
  }

  /**
   * Answers false for a null URL, a builder with no manager, or a malformed URL, and never creates
   * a manager.
   */
  public static boolean confRegistered(String url, Object builder) {
    if (url == null) return false;
    MonitoredResourceManager monitoredResourceManager = get(builder);
    if (monitoredResourceManager == null) return false;
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + url + "'.");
      log.error(e);
      return false;
    }
    return monitoredResourceManager.monitoredConfs.containsKey(u);
  }

  /**
   * The log line is written only the first time a URL is seen, showing the file path for file
   * URLs. The put always stores a fresh MonitoredResource, so re-registering replaces the previous
   * entry's state.
   */
  private synchronized void register(URL url) {
    if (! monitoredConfs.containsKey(url)) {
      if (ResourceUtils.isFileURL(url)) {
        File file = ResourceUtils.getFile(url);
        log.log("Monitoring configuration in '" + file + "'.");
      }
      else {
        log.log("Monitoring configuration in '" + url + "'.");
      }
    }
    monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url), true));
  }

}
