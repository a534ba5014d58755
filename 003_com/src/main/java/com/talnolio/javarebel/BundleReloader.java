/*
 * Tracks property resource bundles and reloads their contents from class loader resources. attach
 * registers a bundle with a ResourceWatcher built from the current BundleContext, and needsUpdate
 * and load then consult that watcher; a bundle never attached reports no change and an empty map.
 * The static helpers getLastModified and reloadBundle work from a weakly held class loader and a
 * resource name. They return 0 or an empty map when the reference or name is null, the loader has
 * been collected or the resource is missing.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.support.URLResource;

public class BundleReloader {

  /**
   * Keys are held weakly, so an entry can vanish once its bundle is no longer referenced
   * elsewhere; the synchronized wrapper serialises concurrent access.
   */
  private static Map watchedBundles = Collections.synchronizedMap(new WeakHashMap());

  public static void attach(PropertyResourceBundle rb) {
    BundleContext loader = BundleContext.current();
    // Without a current BundleContext nothing is registered, so needsUpdate later returns false
    // for this bundle.
    if (loader != null) {
      RebelLogger.log("Watching bundle " + loader.getBundleName());
      watchedBundles.put(rb, new ResourceWatcher(loader.getClassLoader(), loader.getBundleName()));
    }
  }

  public static boolean needsUpdate(PropertyResourceBundle rb) {
    ResourceWatcher watcher = (ResourceWatcher) watchedBundles.get(rb);
    if (watcher != null) {
      return watcher.hasChanged();
    }
    return false;
  }

  public static Map load(PropertyResourceBundle rb) {
    ResourceWatcher watcher = (ResourceWatcher) watchedBundles.get(rb);
    if (watcher != null) {
      return watcher.getResources();
    }
    return Collections.EMPTY_MAP;
  }

  public static long getLastModified(WeakReference weakLoader, String name) {
    if (weakLoader == null || name == null) {
      return 0;
    }
    ClassLoader loader = (ClassLoader) weakLoader.get();
    if (loader == null) {
      return 0;
    }
    URLResource r = lookupResource(loader, name);
    if (r == null) {
      return 0;
    }
    return r.lastModified();
  }

  private static URLResource lookupResource(ClassLoader loader, String name) {
    URL u = loader.getResource(name);
    return (u != null) ? new URLResource(u) : null;

  }

  public static Map reloadBundle(WeakReference weakLoader, String name) {
    if (weakLoader == null || name == null) {
      return Collections.EMPTY_MAP;
    }
    ClassLoader loader = (ClassLoader) weakLoader.get();
    if (loader == null) {
      return Collections.EMPTY_MAP;
    }
    URLResource r = lookupResource(loader, name);
    if (r == null) {
      return Collections.EMPTY_MAP;
    }
    try {
      Map res = loadProperties(r.toURL());
      RebelLogger.echo("JRebel: Reloaded bundle " + name);
      return res;
    } catch (Exception e) {
      RebelLogger.echo("JRebel: Failed to reload bundle " + name);
      RebelLogger.errorEcho(e);
    }
    return Collections.EMPTY_MAP;
  }

  private static Map loadProperties(URL url) throws IOException {
    if (url == null) return null;

    InputStream inStream = null;
    try {
      // The stream is opened inside a privileged block; a checked failure arrives wrapped and is
      // unwrapped back to its IOException.
      inStream = (InputStream) AccessController.doPrivileged(new UrlStreamAction(url));
    } catch (PrivilegedActionException e) {
      throw (IOException) e.getException();
    }

    if (inStream != null) {
      BufferedInputStream stream = new BufferedInputStream(inStream);
      try {
        Properties props = new Properties();
        props.load(stream);
        // The parsed properties are copied into a plain HashMap before the finally block closes
        // the stream.
        return new HashMap(props);
      } finally {
        stream.close();
      }
    }

    return null;
  }
}
