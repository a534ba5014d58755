/*
 * Keeps a set of monitored resource URLs for each configuration builder object and reports which
 * of them changed. Callers mark a builder as current on the thread with beginConf and endConf. The
 * registerConf overloads turn a class, a class-loader resource name or a URL string into a URL and
 * file it under the given or current builder, creating a manager on first use. modified(builder)
 * asks that builder's manager, which polls its resources at most once per check interval.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

  // ---- builder ----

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

  private static final Map<Object, MonitoredResourceManager> managersPerBuilder =
    Collections.synchronizedMap(new WeakIdentityHashMap());

  /**
   * get and getOrCreate are synchronized on the class, so the check and put in getOrCreate cannot
   * create two managers for one builder under concurrent calls.
   */
  private static synchronized MonitoredResourceManager get(Object builder) {
    return managersPerBuilder.get(builder);
  }

  private static synchronized MonitoredResourceManager getOrCreate(Object builder) {
    MonitoredResourceManager manager = managersPerBuilder.get(builder);
    if (manager == null) {
      manager = new MonitoredResourceManager();
      managersPerBuilder.put(builder, manager);
    }
    return manager;
  }

  // ---- resource manager ----

  private static final long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final Map<URL, MonitoredResource> monitoredConfs =
    Collections.synchronizedMap(new HashMap<URL, MonitoredResource>());

  private long lastCheck = System.currentTimeMillis();

  /**
   * A builder that never registered anything gets an empty set, and no manager is created for it.
   */
  public static Set<String> modified(Object builder) {
    MonitoredResourceManager manager = get(builder);
    return manager == null ?
      Collections.<String>emptySet() :
      manager.modified();
  }

  private synchronized Set<String> modified() {
    // Example: with an interval of 3000 and lastCheck at 5000, a call at 7000 returns empty
    // without touching the resources. A change is not lost, because each MonitoredResource keeps
    // its own timestamp and reports the change on the next allowed poll.
    if (System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL) {
      return Collections.emptySet();
    }

    Set<String> result = new HashSet<String>();
    for (MonitoredResource res : monitoredConfs.values()) {
      if (res.modified()) {
        result.add(res.toString());
      }
    }

    // Updated after polling, so the next interval starts when this scan finishes.
    lastCheck = System.currentTimeMillis();

    return result;
  }

  // ---- conf registration ----

  public static void registerConf(Class<?> clazz) {
    registerConf(clazz, getConf());
  }

  public static void registerConf(ClassLoader cl, String name) {
    registerConf(cl, name, getConf());
  }

  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }

  public static void registerConf(String url) {
    registerConf(url, getConf());
  }

  // by builder

  public static void registerConf(Class<?> clazz, Object builder) {
    if (clazz == null) {
      return;
    }

    ClassLoader cl = clazz.getClassLoader();
    registerConf(cl, clazz.getName(), builder);
  }

  public static void registerConf(ClassLoader cl, String name, Object builder) {
    if (cl == null) {
      return;
    }

    // The class file itself is the monitored resource: com.x.Conf becomes com/x/Conf.class. If the
    // resource is missing, the null URL is ignored by the URL overload.
    String classRes = name.replace('.', '/') + ".class";
    URL clUrl = cl.getResource(classRes);
    // clUrl could be null

    registerConf(clUrl, builder);
  }

  public static void registerConf(String url, Object builder) {
    if (url == null) {
      return;
    }
    URL u = null;

    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(e);
    }

    registerConf(u, builder);
  }

  public static void registerConf(URL url, Object builder) {
    if (url == null) {
      return;
    }
    if (builder == null) {
      log.log("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    getOrCreate(builder).register(url);
  }

  /**
   * Returns false for a null URL, a builder with no manager, or a string that is not a valid URL.
   * Otherwise it reports whether that exact URL is a key of the builder's map.
   */
  public static boolean confRegistered(String url, Object builder) {
    if (url == null) {
      return false;
    }
    MonitoredResourceManager manager = get(builder);
    if (manager == null) {
      return false;
    }

    URL u = null;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + url + "'.");
      log.error(e);
      return false;
    }

    return manager.monitoredConfs.containsKey(u);
  }

  /**
   * Only a first registration is logged, but the put always runs. Registering a URL again replaces
   * its entry with a fresh MonitoredResource whose baseline is the current modification time.
   */
  private synchronized void register(URL url) {
    if (!monitoredConfs.containsKey(url)) {
      // File URLs are logged as their file path, other URLs as given.
      if (ResourceUtils.isFileURL(url)) {
        File f = ResourceUtils.getFile(url);
        log.log("Monitoring configuration in '" + f + "'.");
      } else {
        log.log("Monitoring configuration in '" + url + "'.");
      }
    }
    monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url)));
  }

}
