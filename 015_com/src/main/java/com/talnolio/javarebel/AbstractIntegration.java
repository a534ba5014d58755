/*
 * Connects integration API calls to a per-loader reloader and to a set of static registries.
 * Subclasses supply three hooks: how a loader maps to its reloader, how a class is defined and how
 * a class is redefined. Most loader-scoped methods look up the reloader first and return null or
 * false, or do nothing, when there is none. Processor registries, destruction listeners, the
 * disabled-loader sets and queued after-main callbacks are static, so every instance and the
 * static accessors share them. An after-main callback either runs at once or waits in a queue
 * until fireAfterMainCallbacks drains it.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ExtendedIntegration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * Base implementation of {@link Integration}.
 */
public abstract class AbstractIntegration implements ExtendedIntegration, Integration {

  /**
   * Only the info messages in the disable methods and the after-main error logging write to this
   * logger.
   */
  private static final RebelLogger LOG = RebelLogger.getInstance("Core-SDK");

  /**
   * Returning null marks the loader as unmanaged; every loader-scoped method below then falls back
   * to null or false, or does nothing.
   */
  protected abstract ClassLoaderRebelSource getRebelReloader(ClassLoader loader);
  
  /**
   * Static, so all instances and the static runBootClassProcessors and getBootClasses share one
   * registry; every addIntegrationProcessor, addBootClassProcessor and addLateIntegrationProcessor
   * overload, and both removal methods, delegate here.
   */
  protected static final ClassBytecodeProcessorRegistry bootProcessors = new ClassBytecodeProcessorRegistry();

  /**
   * A synchronized wrapper over a LinkedHashSet, so queued callbacks run in registration order and
   * an equal callback added twice is kept once; fireAfterMainCallbacks locks this same set object
   * while it drains it.
   */
  private static final Set<AfterMainCallback> afterMainCallbacks = Collections.synchronizedSet(new LinkedHashSet<AfterMainCallback>());

  @Override
  public void reinitializeClassLoader(ClassLoader loader) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    // An unmanaged loader is left untouched rather than restarted.
    if (reloader == null) {
      return;
    }

    reloader.start();
  }

  @Override
  public URL[] getRebelURLs(ClassLoader loader) {
    // Defaults ignoreAutoClassPaths to false, so auto class paths are included.
    return getRebelURLs(loader, false);
  }

  @Override
  public URL[] getRebelURLs(ClassLoader loader, boolean ignoreAutoClassPaths) {
    // getRebelSources returns null for an unmanaged loader, and that null is handed to
    // RebelSourceUrls.toUrls as is.
    return RebelSourceUrls.toUrls(getRebelSources(loader), ignoreAutoClassPaths);
  }

  @Override
  public RebelSource[] getRebelSources(ClassLoader loader) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return null;
    }

    return reloader.getRebelSources();
  }

  @Override
  public boolean isResourceReplaced(ClassLoader loader, String name) {
    // While GuardFacade reports active, as it does inside getTransparentResource and
    // getTransparentResources, this answers false before any reloader lookup.
    if (GuardFacade.isActive()) {
      return false;
    }

    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return false;
    }

    // The answer is the reloader's enabled state alone; the resource name takes no part in it.
    return reloader.isEnabled();
  }

  @Override
  public URL findResource(ClassLoader loader, String name) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return null;
    }

    // findResource and findRebelResource call two separate reloader lookups, and both return null
    // when the loader has no reloader.
    return reloader.findResourceUrl(name);
  }

  @Override
  public URL findRebelResource(ClassLoader loader, String name) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return null;
    }

    return reloader.findRebelResourceUrl(name);
  }

  @Override
  public Enumeration<URL> findResources(ClassLoader loader, String name) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return null;
    }

    return reloader.findResources(name);
  }

  @Override
  public Enumeration<URL> findRebelResources(ClassLoader loader, String name) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return null;
    }

    return reloader.findRebelResources(name);
  }

  @Override
  public Enumeration<URL> getTransparentResources(ClassLoader loader, String name) {
    // The guard is entered before the lookup and exited in finally, so it stays balanced even when
    // getResources throws; the IOException is rethrown unchecked because this method declares
    // none.
    GuardFacade.enter();

    try {
      return loader.getResources(name);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      GuardFacade.exit();
    }
  }

  @Override
  public URL getTransparentResource(ClassLoader loader, String name) {
    GuardFacade.enter();

    try {
      return loader.getResource(name);
    } finally {
      GuardFacade.exit();
    }
  }
  
  @Override
  public void recordClassResource(ClassLoader loader, String className, URL url) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);

    if (reloader == null) {
      return;
    }

    // Turns a binary class name into a resource path: "com.acme.Foo" becomes "com/acme/Foo.class"
    // and "com.acme.Foo$Bar" becomes "com/acme/Foo$Bar.class"; the third argument is passed as
    // null.
    reloader.updateResource(className.replace('.', '/') + ".class", url, null);
  }
  
  @Override
  public void useSeparateCacheForClassesAndResources(ClassLoader loader) {
    ClassLoaderRebelSource reloader = getRebelReloader(loader);
    
    // Only a managed loader has its cache cleared; otherwise the call does nothing.
    if (reloader != null) {
      reloader.clearCache();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScanHelper getScanHelper(ClassLoader loader, String name) {
    // If either argument is null, null is returned without calling the factory.
    if (loader == null || name == null) {
      return null;
    }
    return ScanHelperFactory.create(loader, name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(final String name, final ClassBytecodeProcessor processor) {
    bootProcessors.addForClass(name, processor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(final ClassLoader classLoader, final String name, final ClassBytecodeProcessor processor) {
    bootProcessors.addForClassInLoader(classLoader, name, processor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(final String[] names, final ClassBytecodeProcessor processor) {
    bootProcessors.addForClasses(names, processor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(final ClassLoader classLoader, final String[] names, final ClassBytecodeProcessor processor) {
    bootProcessors.addForClassesInLoader(classLoader, names, processor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(final ClassLoader classLoader, final ClassBytecodeProcessor processor) {
    bootProcessors.addForLoader(classLoader, processor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean checkDuplicate) {
    // checkDuplicate is passed to the registry unchanged, and the registry decides how repeated
    // processors are handled.
    bootProcessors.addGlobal(processor, checkDuplicate);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addIntegrationProcessor(ClassLoader classLoader, ClassBytecodeProcessor processor, boolean checkDuplicate) {
    bootProcessors.addToLoader(classLoader, processor, checkDuplicate);
  }

  @Override
  public void addBootClassProcessor(String name, ClassBytecodeProcessor processor) {
    bootProcessors.addIntegrationForClass(name, processor);
  }

  @Override
  public void addBootClassProcessor(ClassBytecodeProcessor processor) {
    bootProcessors.addIntegration(processor);
  }

  @Override
  public void addLateIntegrationProcessor(ClassBytecodeProcessor processor) {
    bootProcessors.addLateIntegration(processor);
  }
  
  @Override
  public void addLateIntegrationProcessor(String name, ClassBytecodeProcessor processor) {
    bootProcessors.addLateIntegrationForClass(name, processor);
  }
  
  /**
   * Static entry point that runs the integration processors in the shared registry over the bytes
   * of the named class, so it needs no instance.
   */
  public static byte[] runBootClassProcessors(String name, byte[] bytes) {
    return bootProcessors.transformIntegration(name, bytes);
  }
  
  public static Map<String, List<ClassBytecodeProcessor>> getBootClasses() {
    return bootProcessors.getIntegrationProcessors();
  }
  
  @Override
  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    bootProcessors.removeProcessor(processor);
  }

  @Override
  public void removeIntegrationProcessors(ClassLoader classLoader) {
    bootProcessors.removeLoader(classLoader);
  }

  /**
   * Shared by all instances; runDestructionListeners hands a loader to this registry's
   * notifyDestroyed.
   */
  private static final ClassLoaderDestructionRegistry destructionListeners = new ClassLoaderDestructionRegistry();
  
  @Override
  public void addClassLoaderDestructionListener(ClassLoader loader, ClassLoaderDestructionListener listener) {
    destructionListeners.addListener(loader, listener);
  }

  @Override
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    destructionListeners.removeListener(listener);
  }
  
  public static void runDestructionListeners(ClassLoader loader) {
    destructionListeners.notifyDestroyed(loader);
  }

  @Override
  public boolean isCheckingPluginDependencies(ClassLoader loader) {
    return PluginManager.isCheckingDependencies(loader);
  }

  /**
   * Filled by disablePlugins and read by arePluginsDisabled; no method in this class removes an
   * entry.
   */
  private static final Set<ClassLoader> pluginsDisabledLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  @Override
  public void disablePlugins(ClassLoader loader) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Disabling starting plugins for: " + RebelUtil.identityToString(loader) + " by thread " + Thread.currentThread().getName());
    }

    pluginsDisabledLoaders.add(loader);
  }

  public static boolean arePluginsDisabled(ClassLoader loader) {
    return pluginsDisabledLoaders.contains(loader);
  }

  /**
   * Global switch that isReloadingDisabled checks before the per-loader set; it is volatile so a
   * write on one thread is seen by others, and nothing in this class sets it back to false.
   */
  private static volatile boolean reloadingDisabled = false;

  public void disableReloading() {
    // Boolean.TRUE is auto-unboxed into the primitive flag.
    reloadingDisabled = Boolean.TRUE;
  }

  private static final Set<ClassLoader> reloadingDisabledLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  @Override
  public void disableReloading(ClassLoader loader) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Disabling reloading for: " + RebelUtil.identityToString(loader) + " by thread " + Thread.currentThread().getName());
    }

    reloadingDisabledLoaders.add(loader);
  }

  public static boolean isReloadingDisabled(ClassLoader loader) {
    // For example, once the no-argument disableReloading has run, this returns true for every
    // loader, including loaders never added to reloadingDisabledLoaders.
    return reloadingDisabled || reloadingDisabledLoaders.contains(loader);
  }

  private static final Set<ClassLoader> detectionDisabledLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  @Override
  public void disableReloadDetection(ClassLoader loader) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Disabling reload detection for '" + RebelUtil.identityToString(loader) + "'.");
    }

    detectionDisabledLoaders.add(loader);
  }

    public static boolean isReloadDetectionDisabled(ClassLoader loader) {
    // Unlike isReloadingDisabled, there is no global switch here; only loaders passed to
    // disableReloadDetection report true.
    return detectionDisabledLoaders.contains(loader);
  }

  @Override
  public void addAfterMainCallback(AfterMainCallback callback) {
    // A null callback is ignored without a log entry.
    if (callback != null) {
      if (FeatureFlags.immediateAfterMain) {
        try {
          // In immediate mode the callback runs on the caller's thread between a disable and
          // enable pair; any Throwable is logged, not rethrown, and enableSecurityManager in
          // finally keeps NestingGuard balanced.
          disableSecurityManager();
          callback.afterMainCalled();
        } catch (Throwable e) {
          LOG.error("Failed to process AfterMainCallback", e);
        } finally {
          enableSecurityManager();
        }
      } else {
        afterMainCallbacks.add(callback);
      }
    }
  }

  @Override
  public void fireAfterMainCallbacks() {
    StopWatch watch = PerfTimer.start("afterMain");

    try {
      disableSecurityManager();

      // The snapshot is taken and the set cleared under its own lock, so each queued callback runs
      // once per fire; a callback that registers another on the same thread re-enters the lock and
      // queues it for the next fire, while other threads calling add wait until the loop ends.
      synchronized (afterMainCallbacks) {
        AfterMainCallback[] callbacks = afterMainCallbacks.toArray(new AfterMainCallback[afterMainCallbacks.size()]);

        afterMainCallbacks.clear();

        for (AfterMainCallback callback : callbacks) {
          try {
            callback.afterMainCalled();
          } catch (Throwable t) {
            // A failing callback is logged and the remaining ones still run.
            LOG.error(t);
          }
        }
      }
    } finally {
      // Both run even if something above throws: the guard is exited first, then the timer is
      // stopped.
      enableSecurityManager();
      watch.stop();
    }
  }

  @Override
  public void disableSecurityManager() {
    // These two calls only enter and exit NestingGuard, so each disable must be matched by an
    // enable, as the finally blocks above do.
    NestingGuard.enter();
  }

  @Override
  public void enableSecurityManager() {
    NestingGuard.exit();
  }

  @Override
  public URL getSystemResource(String name) {
    // Looks the name up through ResourceLocator; no ClassLoader is involved at this level.
    return ResourceLocator.getResource(name);
  }

  @Override
  public InputStream getSystemResourceAsStream(String name) {
    return ResourceLocator.getResourceAsStream(name);
  }

  @Override
  public void reportError(Throwable t, String message, String location) {
    ErrorReporter2.getInstance().report(t, message, location);
  }

  /**
   * Subclass hook that does the actual define; defineReloadableClass wraps it in the monitor
   * bracket.
   */
  protected abstract Class<?> defineClassInternal(ClassLoader loader, String name, byte[] b, ProtectionDomain domain);

  /**
   * Defines the class; the bytecode processor monitor is entered only when
   * {@code checkForGenerated} is false.
   */
  @Override
  public final Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] b, ProtectionDomain domain, boolean checkForGenerated) {
    // When checkForGenerated is false, the define is bracketed by
    // ClassLoaderBytecodeProcessorMonitor enter and exit for the same loader and name, with the
    // exit in finally so it pairs with the enter even if the define throws.
    if (!checkForGenerated) {
      ClassLoaderBytecodeProcessorMonitor.enter(loader, name);
    }

    try {
      return defineClassInternal(loader, name, b, domain);
    } finally {
      if (!checkForGenerated) {
        ClassLoaderBytecodeProcessorMonitor.exit(loader, name);
      }
    }
  }

  @Override
  public final Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] b, ProtectionDomain domain) {
    // Passes true, so this overload never enters the monitor.
    return defineReloadableClass(loader, name, b, domain, true);
  }

  protected abstract boolean redefineClassInternal(Class<?> clazz, byte[] b);

  /**
   * Redefines the class; the bytecode processor monitor is entered only when
   * {@code checkForGenerated} is false.
   */
  @Override
  public final boolean redefineReloadableClass(Class<?> clazz, byte[] b, boolean checkForGenerated) {
    // Same bracket as defineReloadableClass, with the loader and name read from clazz; for a class
    // whose getClassLoader is null, that null is passed to the monitor as is.
    if (!checkForGenerated) {
      ClassLoader loader = clazz.getClassLoader();
      ClassLoaderBytecodeProcessorMonitor.enter(loader, clazz.getName());
    }

    try {
      return redefineClassInternal(clazz, b);
    } finally {
      if (!checkForGenerated) {
        ClassLoader loader = clazz.getClassLoader();
        ClassLoaderBytecodeProcessorMonitor.exit(loader, clazz.getName());
      }
    }
  }

  @Override
  public final boolean redefineReloadableClass(Class<?> clazz, byte[] b) {
    // Passes true, so the monitor is not entered.
    return redefineReloadableClass(clazz, b, true);
  }

  
}
