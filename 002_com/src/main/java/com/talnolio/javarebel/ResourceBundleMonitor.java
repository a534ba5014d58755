/*
 * Links resource bundles to their source files so they can be reloaded. A PropertyResourceBundle
 * given to attach while the plugin is active and a BundleContext is current gets a CachedBundle
 * for its file URL. needsUpdate asks that entry whether the file changed, loadMap or
 * loadProperties read fresh entries, and setLookupMap writes them into the bundle's lookup field.
 * ListResourceBundle instances of reloadable classes go into listBundles for
 * ResourceBundleClassListener. readProperties raises a thread-local flag while building its own
 * bundle so attach ignores that inner construction.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.ResourceBundleContentProvider;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceBundleMonitor {

  static final Logger2 LOG = Logger2.getLogger("Core");

  /**
   * Keyed by bundle identity, not equals; every access is synchronized on the wrapping map.
   */
  private static final Map<PropertyResourceBundle, CachedBundle> reloadableBundles = Collections
      .synchronizedMap(new WeakIdentityHashMap<PropertyResourceBundle, CachedBundle>());

  /**
   * Values are unused; only the key set is read, by ResourceBundleClassListener.
   */
  static final Map<ListResourceBundle, Object> listBundles = Collections.synchronizedMap(new WeakIdentityHashMap<ListResourceBundle, Object>());

  static final Reloader reloader = ReloaderFactory.getInstance();

  static final Field listLookupField = ReflectionUtil.getDeclaredField(ListResourceBundle.class, "lookup");

  static {
    // The listener clears bundles through this field, so it is registered only when the field was
    // found.
    if (listLookupField != null) {
      reloader.addClassReloadListener(new ResourceBundleClassListener());
    }
  }

  private static final Field propertyLookupField = ReflectionUtil.getDeclaredField(PropertyResourceBundle.class, "lookup");

  /**
   * True only on the current thread while readProperties builds its temporary bundle.
   */
  private static final ThreadLocal<Boolean> loadingFlag = new BooleanThreadLocal();

  /**
   * Returns without tracking on reentry, an inactive plugin, no current context, or a null or
   * excluded class loader. Otherwise the bundle name is resolved against the context's loader and
   * only a file URL is watched, all timed by the ResourceBundleMonitor timer.
   */
  public static void attach(PropertyResourceBundle bundle) {
    if (loadingFlag.get()) {
      return; // ignore reentries when loading properties from file
    }

    if (!PluginConfig.isActive()) {
      return;
    }

    BundleContext ctx = BundleContext.current();
    if (ctx == null) {
      return;
    }

    ClassLoader cl = ctx.getClassLoader();
    if (cl == null || ConfigurationFactory.getInstance().isClassLoaderExcluded(cl)) {
      return;
    }

    StopWatch w = PerfTimer.start("ResourceBundleMonitor");
    try {
      // getResource may return null, which watchBundle rejects.
      URL bundleURL = cl.getResource(ctx.getBundleName());
      if (watchBundle(bundle, bundleURL, null)) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Watching bundle " + ctx.getBundleName() + " at " + ClassPathUtil.identityToString(cl));
        }
      }
    } finally {
      w.stop();
    }
  }

  /**
   * For a file URL, adds or replaces the bundle's entry and returns true; a null or non-file URL
   * leaves the map unchanged and returns false.
   */
  public static boolean watchBundle(PropertyResourceBundle bundle, URL bundleURL, ResourceBundleContentProvider provider) {
    if (bundleURL != null && ResourceUtils.isFileURL(bundleURL)) {
      reloadableBundles.put(bundle, new CachedBundle(ResourceUtil.asResource(bundleURL), provider));
      return true;
    }
    return false;
  }

  /**
   * Only bundles of reloadable classes are tracked, and their class is also registered for
   * reinitialization on reload.
   */
  public static void attach(ListResourceBundle bundle) {
    if (reloader.isReloadableClass(bundle.getClass())) {
      listBundles.put(bundle, null);
      reloader.reinitOnReload(bundle.getClass());
    }
  }

  public static void checkAndReload(ListResourceBundle bundle) {
    if (reloader.isReloadableClass(bundle.getClass())) {
      reloader.checkAndReload(bundle.getClass());
    }
  }

  /**
   * Untracked bundles report false; any exception is logged and also reported as no change, so a
   * failure never triggers a reload.
   */
  public static boolean needsUpdate(PropertyResourceBundle bundle) {
    try {
      CachedBundle cached = reloadableBundles.get(bundle);
      if (cached == null)
        return false;

      return cached.hasChanged();
    } catch (Exception e) {
      LOG.error(null, e);
      return false;
    }
  }

  /**
   * Never null: an untracked bundle or a failed load gives a new empty map.
   */
  public static Map<Object, Object> loadMap(PropertyResourceBundle bundle) {
    Map<Object, Object> map = null;
    CachedBundle cached = reloadableBundles.get(bundle);
    if (cached != null) {
      map = cached.loadContent();
    }
    return map != null ? map : new HashMap<Object, Object>();
  }

  public static Properties loadProperties(PropertyResourceBundle bundle) {
    Properties properties = new Properties();
    properties.putAll(loadMap(bundle));
    return properties;
  }

  /**
   * Does nothing when the lookup field was not found; reflection errors from set reach the caller.
   */
  public static void setLookupMap(PropertyResourceBundle bundle, Map<?, ?> lookup) throws Exception {
    if (propertyLookupField == null)
      return;

    propertyLookupField.set(bundle, lookup);
  }

  /**
   * Returns null for a null URL, a null stream or a failed parse (logged); otherwise a copy of the
   * parsed entries.
   */
  static Properties readProperties(URL url) throws IOException {
    if (url == null)
      return null;

    InputStream in = SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedDirectExceptionAction<InputStream, IOException>) url::openStream);

    if (in != null) {
      // Constructing a PropertyResourceBundle here would call attach() again;
      // the flag makes attach() ignore this internal load.
      loadingFlag.set(true);
      InputStream bin = new BufferedInputStream(in);
      try {
        PropertyResourceBundle proxy = new PropertyResourceBundle(bin);
        // The entries are taken from the temporary bundle's lookup field and copied, so the result
        // does not share that bundle's map.
        Map<?, ?> lookup = (Map<?, ?>) propertyLookupField.get(proxy);

        Properties cache = new Properties();
        cache.putAll(lookup);

        return cache;
      } catch (Exception e) {
        LOG.error("Failed to reload from " + url, e);
      } finally {
        // Flag is reset and the stream closed even after a failure; an IOException from close
        // leaves the method.
        loadingFlag.set(false);
        bin.close();
      }
    }

    return null;
  }

}
