/*
 * Keeps one MonitoredResourceManager per builder object in a synchronized weak identity map, and
 * each manager holds the configuration resources registered for that builder, keyed by URL.
 * Callers either pass the builder explicitly, or bracket their work with beginConf and endConf so
 * that the single-argument registerConf overloads read it from a thread-local. modified(builder)
 * polls a builder's resources at most once per check interval and returns the string forms of
 * those that changed. A registration without a builder is logged as an error and dropped.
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
  
  private static final Logger log = LoggerFactory.getLogger("MonitoredResourceManager");
  
  /**
   * Holds the current thread's builder between beginConf and endConf. endConf stores null rather
   * than removing the entry.
   */
  private final static ThreadLocal builderLocal = new ThreadLocal();
  
  public static void beginConf(Object builder) {
    builderLocal.set(builder);
  }
  
  public static void endConf() {
    builderLocal.set(null);
  }
  
  public static Object getConf() {
    return builderLocal.get();
  }
  
  private final static Map managersPerBuilder = Collections.synchronizedMap(new WeakIdentityHashMap());
        
  /**
   * Returns null when nothing was registered for this builder, so modified and confRegistered
   * never create managers.
   */
  private static synchronized MonitoredResourceManager get(Object builder) {
    return (MonitoredResourceManager) managersPerBuilder.get(builder);
  }

  /**
   * Synchronized on the class, so two threads registering the first resource for one builder end
   * up sharing the same manager.
   */
  private static synchronized MonitoredResourceManager getOrCreate(Object builder) {
    MonitoredResourceManager res = (MonitoredResourceManager) managersPerBuilder.get(builder);
    if(res != null) return res;
    res = new MonitoredResourceManager();
    managersPerBuilder.put(builder, res);
    return res;
  }
    
  private static final long MODIFIED_CHECK_MIN_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private final Map monitoredConfs = Collections.synchronizedMap(new HashMap());
  private long lastCheck = System.currentTimeMillis();
  

  public static Set modified(Object builder) {
    MonitoredResourceManager mgr = get(builder);
    if(mgr == null) return Collections.EMPTY_SET;
    return mgr.modified();
  }
  
  private synchronized Set modified() {
    // Within the interval after the last completed check, the method returns the shared empty set
    // without polling. lastCheck starts at construction, so the first interval also yields
    // nothing.
    if(System.currentTimeMillis() < lastCheck + MODIFIED_CHECK_MIN_INTERVAL) return Collections.EMPTY_SET;
    Set result = new HashSet();
    Iterator it = monitoredConfs.values().iterator();
    while(it.hasNext()) {
      MonitoredResource resource = (MonitoredResource) it.next();
      // Each modified call updates the resource's stored state, so a given change is reported to
      // only one caller.
      if(resource.modified()) result.add(resource.toString());
    }
    lastCheck = System.currentTimeMillis();
    return result;
  }

  public static void registerConf(Class clazz) {
    registerConf(clazz, getConf());
  }

  public static void registerConf(ClassLoader cl, String className) {
    registerConf(cl, className, getConf());
  }
  
  public static void registerConf(URL url) {
    registerConf(url, getConf());
  }
    
  public static void registerConf(String url) {
    registerConf(url, getConf());
  }
  
  public static void registerConf(Class clazz, Object builder) {
    if(clazz == null) return;
    registerConf(clazz.getClassLoader(), clazz.getName(), builder);
  }
    
  public static void registerConf(ClassLoader cl, String className, Object builder) {
    if(cl == null) return;
    // Maps a class name to its .class resource, for example a.b.C to a/b/C.class. A missing
    // resource gives null, which the URL overload ignores.
    registerConf(cl.getResource(className.replace('.', '/') + ".class"), builder);
  }
  
  public static void registerConf(String url, Object builder) {
    if(url == null) return;
    try {
      registerConf(new URL(url), builder);
    } 
    catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not monitor configuration in '" + url + "'.");
      log.error(e);
    }
  }
  
  public static void registerConf(URL absoluteUrl, Object builder) {
    if(absoluteUrl == null) return;
    if(builder == null) {
      log.log("Warning! Could not monitor configuration in '" + absoluteUrl + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    getOrCreate(builder).register(absoluteUrl);
  }
  
  public static void registerConf(MonitoredResource resource, Object builder) {
    if(resource == null) return;
    if(builder == null) {
      log.log("Warning! Could not monitor configuration in '" + resource + "'.");
      log.error(new IllegalArgumentException("No builder provided"));
      return;
    }
    // Stored under the null key, so a second resource registered this way for the same builder
    // replaces the first one and is never found by confRegistered.
    getOrCreate(builder).monitoredConfs.put(null, resource);
  }
  
  public static boolean confRegistered(String url, Object builder) {
    if(url == null) return false;
    MonitoredResourceManager mgr = get(builder);
    if(mgr == null) return false;
    try {
      return mgr.monitoredConfs.containsKey(new URL(url));
    } 
    catch (MalformedURLException e) {
      log.echoPrefix("Warning! Could not create url in '" + url + "'.");
      log.error(e);
      return false;
    }
  }
  
  private synchronized void register(URL url) {
    if(!monitoredConfs.containsKey(url)) {
      if(ResourceUtils.isFileURL(url)) {
        File c = ResourceUtils.getFile(url);
        log.log("Monitoring configuration in '" + c + "'.");
      } 
      else {
        log.log("Monitoring configuration in '" + url + "'.");
      }
    }
    // Always replaces any existing entry with a fresh MonitoredResource, so re-registering resets
    // its baseline time and hash. Only the log line is skipped for a known URL.
    monitoredConfs.put(url, new MonitoredResource(ResourceUtil.asResource(url), true));
  }
  
}
