/*
 * Tracks resource bundles so their contents can be refreshed after a change. A property bundle
 * whose resource resolves to a file URL is recorded in watchedBundles together with a
 * WatchedResource. needsUpdate and loadProperties consult that record, and reloadBundle re-reads
 * the file when WatchedResource calls back. A list bundle whose class ProxyRegistry recognizes
 * goes into reloadableBundles, which ReloadListener scans through the package accessors. The
 * static initializer registers that listener only when the ListResourceBundle cache field was
 * found.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceBundleSupport {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
  
  /**
   * Maps each watched PropertyResourceBundle to its WatchedResource. The WeakHashMap holds keys
   * weakly, and the map is wrapped for synchronized access.
   */
  private static final Map watchedBundles = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Keys are ListResourceBundle instances with null values, so the map works as a set read by
   * ReloadListener.
   */
  private static final Map reloadableBundles = Collections.synchronizedMap(new WeakIdentityHashMap());
  private static final Reloader reloader = ReloaderFactory.getInstance();
  
  /**
   * Null when neither cache field name resolves or access is denied. Because it is declared before
   * the static block, it is initialized before the block tests it.
   */
  private static final Field lookupField = findLookupField();
  
  static {
    if (lookupField != null) {
      reloader.addClassReloadListener(new ReloadListener());
    }
  }
  
  //----------------------------------------------------------
  // GROUP Internals
  //----------------------------------------------------------

  static Class listResourceBundleClass;

  // The cache field of ListResourceBundle is named either "lookup" or "table"
  private static Field findLookupField() {
    // This assigns listResourceBundleClass although that field is declared below. The declaration
    // has no initializer, so later class initialization does not overwrite the value set here.
    Class listResourceBundle = listResourceBundleClass != null ? listResourceBundleClass : (listResourceBundleClass = loadClass("java.util.ListResourceBundle"));
    Field lookup = findDeclaredField(listResourceBundle, "lookup");
    if (lookup == null) {
      lookup = findDeclaredField(listResourceBundleClass != null ? listResourceBundleClass : (listResourceBundleClass = loadClass("java.util.ListResourceBundle")), "table");
    }
    return lookup;
  }

  private static Field findDeclaredField(Class clazz, String name) {
    // Returns null if the field is missing or a SecurityException occurs during lookup or
    // setAccessible. findLookupField treats null as "try the next name".
    Field field = null;
    try {
      field = clazz.getDeclaredField(name);
      field.setAccessible(true);
    } catch (NoSuchFieldException e) {
      // continue
    } catch (SecurityException e) {
      // continue
    }
    return field;
  }
  
  public static void attach(PropertyResourceBundle bundle) {
    // Every early return below leaves the bundle unwatched. needsUpdate then reports false for it,
    // and loadProperties yields an empty Properties.
    if (!ol.isForceRebuild()) return;

    BundleContext ctx = BundleContext.current(); 
    if (ctx == null) return;
    
    ClassLoader jar = ctx.getClassLoader();
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(jar)) return;
    
    URL url = jar.getResource(ctx.getBundleName());
    // Only file URLs are watched. A non-file URL, or a null one when the loader cannot find the
    // bundle name, is skipped.
    if (url != null && ResourceUtils.isFileURL(url)) {
      if (RebelLogger.isEnabled()) RebelLogger.log("Watching bundle " + ctx.getBundleName() + " at " + IdentityUtil.identityToString(jar));
      // A second attach of the same bundle replaces its earlier WatchedResource.
      watchedBundles.put(bundle, new WatchedResource(ResourceUtil.asResource(url)));
    }
  }

  public static void attach(ListResourceBundle bundle) {
    // Bundles whose class ProxyRegistry does not report as a rebel class are ignored. Re-adding
    // the same bundle keeps a single entry.
    if (ProxyRegistry.isRebelClass(bundle.getClass())) {
      reloadableBundles.put(bundle, null);
      reloader.reinitOnReload(bundle.getClass());
    }
  }
  
  public static void checkAndReload(ListResourceBundle bundle) {
    // The boolean result is discarded; any effect comes from the call itself.
    ProxyRegistry.isClassModified(bundle.getClass());
  }
  
  public static boolean needsUpdate(PropertyResourceBundle bundle) {
    try {
      // An exception from the lookup or from the modification check is logged and treated as
      // unmodified, so the method returns false.
      WatchedResource wr = (WatchedResource)watchedBundles.get(bundle);
      if (wr == null) return false;
      return WatchedResource.isModified(wr);
    } catch (Exception e) {
      CORE_LOG.error(e);
    }
    return false;
  }
  
  public static Map loadMap(PropertyResourceBundle bundle) {
    // Copies the properties into a HashMap, so an unwatched bundle yields an empty map.
    return new HashMap(loadProperties(bundle));
  }
  
  public static Properties loadProperties(PropertyResourceBundle bundle) {
    Properties props = null;
    WatchedResource wr = (WatchedResource)watchedBundles.get(bundle);
    if (wr != null) {
      props = WatchedResource.loadProperties(wr);
    }
    // An unwatched bundle, or a WatchedResource that returns null, gives an empty Properties
    // rather than null.
    return props != null ? props : new Properties();
  }
  
  /**
   * Called back from WatchedResource.
   * 
   * @param resource the resource wrapper for the properties bundle
   */
  public static Properties reloadBundle(Resource resource) {
    if (resource == null) {
      return null;
    }
    // Unlike loadProperties, this returns null for a null resource or after a logged failure to
    // open or parse.
    Properties props = null;
    try {
      props = openProperties(resource.toURL());
      CORE_LOG.infoEcho("Reloaded bundle " + resource);
    } catch (Exception e) {
      CORE_LOG.infoEcho("Failed to reload bundle " + resource);
      CORE_LOG.errorEcho(e);
    }
    return props;
  }
  
  private static Properties openProperties(URL url) throws IOException {
    if (url == null) return null;
    InputStream stream = null;
    try {
      // The stream is opened through UrlStreamAction inside doPrivileged. The checked exception it
      // raises arrives wrapped in PrivilegedActionException and is rethrown as IOException.
      stream = (InputStream)AccessController.doPrivileged(new UrlStreamAction(url));
    } catch (PrivilegedActionException e) {
      throw (IOException)e.getException();
    }
    if (stream != null) {
      InputStream is = new BufferedInputStream(stream);
      try {
        Properties props = new Properties();
        props.load(is);
        return props;
      } finally {
        // Closing the buffered wrapper also closes the underlying stream, even when load throws.
        is.close();
      }
    }
    return null;
  }

  // Class.forName wrapper to avoid checked exceptions down below
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // The original ClassNotFoundException is kept as the cause of the NoClassDefFoundError.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

  //----------------------------------------------------------
  // GROUP Accessors used by ReloadListener
  //----------------------------------------------------------

  static Map getReloadableBundles() {
    // Returns the live synchronized map, not a copy. Iterating callers need a snapshot or their
    // own synchronization, and ReloadListener takes a snapshot.
    return reloadableBundles;
  }

  static Field getLookupField() {
    return lookupField;
  }

  static Reloader getReloader() {
    return reloader;
  }
}
