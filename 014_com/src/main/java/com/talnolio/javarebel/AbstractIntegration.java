/*
 * Routes each class loader's resource lookups, Rebel source and URL listings, class-resource
 * caching and resets through a ClassLoaderRebelSource context that the subclass supplies. Each
 * method that uses a context first calls getClassLoaderContext, and returns null or false, or does
 * nothing, when the loader has no context. Alongside that per-loader routing it keeps process-wide
 * static registries: bytecode processors, destruction listeners, loaders with plugins, reloading
 * or reload detection switched off, web-app loaders with their plugin flag, and callbacks queued
 * until main has run. Only partnerPlatform is held per instance, so all other mutable state here
 * is shared by every subclass instance.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;

public abstract class AbstractIntegration implements Integration {

  private static final CoreLogger log = CoreLogger.getInstance("Core-SDK");

  /**
   * Supplies the per-loader context that every resource and source method below consults; a null
   * result makes each of those methods return null or false, or do nothing.
   */
  protected abstract ClassLoaderRebelSource getClassLoaderContext(ClassLoader classLoader);

  /**
   * Asks the loader's context to reset; a loader without a context is left alone.
   */
  public void reinitializeClassLoader(ClassLoader classLoader) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return;
    }
    context.reset();
  }

  public URL[] getRebelURLs(ClassLoader classLoader) {
    return getRebelURLs(classLoader, false);
  }

  /**
   * Converts whatever getRebelSources yields for the loader through RebelSourceUrls.toUrls,
   * passing skipResources on unchanged.
   */
  public URL[] getRebelURLs(ClassLoader classLoader, boolean skipResources) {
    return RebelSourceUrls.toUrls(getRebelSources(classLoader), skipResources);
  }

  public RebelSource[] getRebelSources(ClassLoader classLoader) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return null;
    }
    return context.getRebelSources();
  }

  /**
   * The name is not consulted: a resource counts as replaced exactly when ReloadStateB is not
   * suppressed and the loader's context is enabled, so an enabled context answers true for every
   * name.
   */
  public boolean isResourceReplaced(ClassLoader classLoader, String name) {
    if (ReloadStateB.isSuppressed())
      return false;
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return false;
    }
    return context.isEnabled();
  }

  public URL findResource(ClassLoader classLoader, String name) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return null;
    }
    return context.getResourceUrl(name);
  }

  public Enumeration<URL> findResources(ClassLoader classLoader, String name) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return null;
    }
    return context.getResources(name);
  }

  public Enumeration<URL> findRebelResources(ClassLoader classLoader, String name) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return null;
    }
    return context.getRebelResources(name);
  }

  /**
   * Calls the loader's own getResources between ReloadStateB.begin and end, with no context
   * involved. Because end sits in finally, the bracket closes even when the lookup fails, for
   * example with a null loader. An IOException is rethrown unchecked as RuntimeException.
   */
  public Enumeration<URL> getTransparentResources(ClassLoader classLoader, String name) {
    ReloadStateB.begin();
    try {
      return classLoader.getResources(name);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    } finally {
      ReloadStateB.end();
    }
  }

  public void recordClassResource(ClassLoader classLoader, String name, URL url) {
    ClassLoaderRebelSource context = getClassLoaderContext(classLoader);
    if (context == null) {
      return;
    }
    // Turns a binary class name into its resource path before caching, e.g. a.b.Foo$Bar becomes
    // a/b/Foo$Bar.class.
    name = name.replace('.', '/') + ".class";
    context.cacheUrl(name, url);
  }

  public ScanHelper getScanHelper(ClassLoader classLoader, String name) {
    // Returns null unless both loader and name are given; otherwise ScanContext builds the helper.
    return classLoader != null && name != null ? ScanContext.createScanHelper(classLoader, name) : null;
  }

  /**
   * One static registry shared by every instance and by the static runBootClassProcessors; each
   * addIntegrationProcessor overload only chooses which registry method files the processor.
   */
  protected static final BytecodeProcessorRegistry integrationProcessors = new BytecodeProcessorRegistry();

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    integrationProcessors.addSharedProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor) {
    integrationProcessors.addLoaderNamedProcessor(loader, className, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    integrationProcessors.addSharedProcessors(classNames, processor);
  }

  public void addIntegrationProcessor(ClassLoader loader, String[] classNames, ClassBytecodeProcessor processor) {
    integrationProcessors.addLoaderNamedProcessors(loader, classNames, processor);
  }

  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor) {
    integrationProcessors.addLoaderProcessor(loader, processor);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean global) {
    integrationProcessors.addGlobalProcessor(processor, global);
  }

  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor, boolean noAudit) {
    integrationProcessors.addLoaderProcessorMode(loader, processor, noAudit);
  }

  /**
   * Filed as a shared post-processor; runBootClassProcessors reads the same static registry
   * through transformPostProcessed.
   */
  public void addBootClassProcessor(String className, ClassBytecodeProcessor processor) {
    integrationProcessors.addSharedPostProcessor(className, processor);
  }

  public static byte[] runBootClassProcessors(String className, byte[] originalImage) {
    return integrationProcessors.transformPostProcessed(className, originalImage);
  }

  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    integrationProcessors.removeProcessor(processor);
  }

  public void removeIntegrationProcessors(ClassLoader loader) {
    integrationProcessors.removeLoaderProcessors(loader);
  }

  /**
   * Static, so listeners added through any instance are fired by the static
   * runDestructionListeners.
   */
  private static final DestructionListenerRegistry destructionListeners = new DestructionListenerRegistry();

  public void addClassLoaderDestructionListener(ClassLoader classLoader,
    ClassLoaderDestructionListener listener) {

    destructionListeners.addListener(classLoader, listener);
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    destructionListeners.removeListener(listener);
  }

  public static void runDestructionListeners(ClassLoader toBeDestroyed) {
    destructionListeners.fireDestroy(toBeDestroyed);
  }

  /**
   * The only per-instance state; volatile, so a value set on one thread is visible to readers on
   * other threads.
   */
  private volatile boolean partnerPlatform;

  public void setPartnerPlatform(boolean partnerPlatform) {
    this.partnerPlatform = partnerPlatform;
  }

  public boolean isPartnerPlatform() {
    return partnerPlatform;
  }

  public boolean isCheckingPluginDependencies(ClassLoader classloader) {
    return PluginManager.isCheckingDependencies(classloader);
  }

  /**
   * Wrapped by Collections.synchronizedSet, so concurrent add and contains calls are serialized.
   */
  private static final Set<ClassLoader> pluginsDisabledLoaders = Collections.synchronizedSet(
    WeakUtil.<ClassLoader> createWeakHashSet());

  public void disablePlugins(ClassLoader classloader) {
    if (log.isInfoEnabled()) {
      log.info("Disabling starting plugins for: " + RebelUtils.identityToString(classloader) + " by thread " //$NON-NLS-1$ //$NON-NLS-2$
          + Thread.currentThread().getName());
    }
    pluginsDisabledLoaders.add(classloader);
  }

  public static boolean arePluginsDisabled(ClassLoader classloader) {
    return arePluginsDisabled(classloader, false);
  }

  /**
   * Parsed as contains || (checkWebappLoader && flag): an explicitly disabled loader counts as
   * disabled either way, while the web-app flag counts only when checkWebappLoader is true.
   */
  public static boolean arePluginsDisabled(ClassLoader classloader, boolean checkWebappLoader) {
    return pluginsDisabledLoaders.contains(classloader) || checkWebappLoader
        && isWebappClassLoaderPluginsDisabled(classloader);
  }

  /**
   * WeakHashMap holds the loaders weakly, so an entry disappears once its loader is otherwise
   * unreachable; the value is the plugins-disabled flag.
   */
  private static final Map<ClassLoader, Boolean> webappClassLoaders = Collections.synchronizedMap(
    new WeakHashMap<ClassLoader, Boolean>());

  public void registerWebappClassLoader(ClassLoader classloader) {
    // a repeated registration resets the loader to plugins enabled
    if (log.isInfoEnabled())
      log.info("Registering WebappClassLoader: " + RebelUtils.identityToString(classloader)); //$NON-NLS-1$
    webappClassLoaders.put(classloader, Boolean.FALSE);
  }

  /**
   * True for any loader put in the map, including one that only received a flag through
   * setWebappsClassLoaderPluginsDisabled.
   */
  public static boolean isWebappClassLoader(ClassLoader classloader) {
    return webappClassLoaders.containsKey(classloader);
  }

  public static boolean isWebappClassLoaderPluginsDisabled(ClassLoader classloader) {
    // Boolean.TRUE.equals also covers unregistered loaders: get returns null for them, which gives
    // false.
    return Boolean.TRUE.equals(webappClassLoaders.get(classloader));
  }

  public static void setWebappsClassLoaderPluginsDisabled(ClassLoader webappClassloader, boolean disablePlugins) {
    if (log.isInfoEnabled())
      log.info((disablePlugins ? "Disabling" : "Enabling") /* NOI18N */+
          " plugins for: " + RebelUtils.identityToString(webappClassloader)); //$NON-NLS-1$
    // Autoboxes the flag, and registers the loader as a web-app loader if it was not registered
    // yet.
    webappClassLoaders.put(webappClassloader, disablePlugins);
  }

  /**
   * Process-wide switch: once disableReloading() sets it, no method here clears it, and
   * isReloadingDisabled answers true for every loader.
   */
  private static volatile boolean reloadingDisabled = false;

  public void disableReloading() {
    reloadingDisabled = true;
  }

  private static final Set<ClassLoader> reloadingDisabledLoaders = Collections.synchronizedSet(
    WeakUtil.<ClassLoader> createWeakHashSet());

  public void disableReloading(ClassLoader classloader) {
    if (log.isInfoEnabled()) {
      log.info("Disabling reloading for: " + RebelUtils.identityToString(classloader) + " by thread " //$NON-NLS-1$ //$NON-NLS-2$
          + Thread.currentThread().getName());
    }
    reloadingDisabledLoaders.add(classloader);
  }

  /**
   * True if reloading is off globally or for this particular loader.
   */
  public static boolean isReloadingDisabled(ClassLoader classloader) {
    return reloadingDisabled || reloadingDisabledLoaders.contains(classloader);
  }

  private static final Set<ClassLoader> reloadDetectionDisabledLoaders = Collections.synchronizedSet(
    WeakUtil.<ClassLoader> createWeakHashSet());

  public void disableReloadDetection(ClassLoader classloader) {
    if (log.isInfoEnabled())
      log.info("Disabling reload detection for '" + RebelUtils.identityToString(classloader) + "'."); //$NON-NLS-1$ //$NON-NLS-2$
    reloadDetectionDisabledLoaders.add(classloader);
  }

  public static boolean isReloadDetectionDisabled(ClassLoader classloader) {
    return reloadDetectionDisabledLoaders.contains(classloader);
  }

  /**
   * LinkedHashSet keeps registration order and drops a callback already present by equals; the
   * synchronized wrapper locks on itself, which fireAfterMainCallbacks depends on.
   */
  private static final Set<AfterMainCallback> afterMainCallbacks = Collections.synchronizedSet(new LinkedHashSet<AfterMainCallback>());

  /**
   * A null callback is ignored. Once ContainerIntegrationImpl.mainCalled is true, the callback
   * runs at once on the caller's thread and any failure is logged; before that, it is queued for
   * fireAfterMainCallbacks.
   */
  public void addAfterMainCallback(AfterMainCallback callback) {
    if (callback != null) {
      if (ContainerIntegrationImpl.mainCalled) {
        try {
          callback.afterMainCalled();
        } catch (Throwable t) {
          log.error("Failed to process AfterMainCallback", t);
        }
      } else
        afterMainCallbacks.add(callback);
    }
  }

  public static void fireAfterMainCallbacks() {
    // Locks the set itself, as Collections.synchronizedSet requires for iteration, so concurrent
    // adds wait until the loop and the clear finish and cannot disturb iteration.
    synchronized (afterMainCallbacks) {
      for (AfterMainCallback callback : afterMainCallbacks) {
        try {
          // A throwing callback is logged and the loop goes on with the rest.
          callback.afterMainCalled();
        } catch (Throwable t) {
          log.error(t);
        }
      }
      // Cleared after the pass, so each queued callback runs at most once through this method.
      afterMainCallbacks.clear();
    }
  }

  /**
   * Delegates to ReloadStateC.enter; enableSecurityManager makes the matching ReloadStateC.exit
   * call.
   */
  public void disableSecurityManager() {
    ReloadStateC.enter();
  }

  public void enableSecurityManager() {
    ReloadStateC.exit();
  }
}
