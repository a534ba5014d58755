/*
 * Serves class loader integration requests by asking a per-loader source runtime from getState for
 * resources and sources, and by forwarding bytecode processor and destruction listener calls to
 * shared registries. Resource and source queries return null, false or nothing when a loader has
 * no runtime. Processor registrations, destruction listeners, plugin, reloading and reload
 * detection flags, and after-main callbacks sit in static fields. Every instance therefore shares
 * them, and static entry points such as runBootClassProcessors, arePluginsDisabled and
 * isReloadingDisabled can read them. Callbacks added before main has run are queued until
 * fireAfterMainCallbacks runs them once and empties the queue.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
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

  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");

  /**
   * Static, so processors added through any instance end up in the one registry that
   * runBootClassProcessors reads.
   */
  protected static final BytecodeProcessorManager processors = new BytecodeProcessorManager();
  
  /**
   * Insertion-ordered, so queued callbacks fire in the order they were added, and an equal
   * callback added twice is kept once. Code that iterates it must hold its monitor, as
   * fireAfterMainCallbacks does.
   */
  private static final Set afterMainCallbacks = Collections.synchronizedSet(new LinkedHashSet());

  /**
   * Returns the source runtime of the given class loader, or <code>null</code> if it has none.
   */
  protected abstract RebelSourceRuntime getState(ClassLoader cl);

  public void reinitializeClassLoader(ClassLoader cl) {
    RebelSourceRuntime e = getState(cl);
    // A loader with no runtime is not handled by this integration, so there is nothing to
    // reinitialize.
    if (e == null) {
      return;
    }
    e.reinitialize();
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    // Passes false for includeUnavailable, so this overload leaves out sources the runtime marks
    // unavailable.
    return getRebelURLs(cl,false);
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean includeUnavailable) {
    return RebelSourceUrls.toUrls(getRebelSources(cl), includeUnavailable);
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    RebelSourceRuntime e = getState(cl);
    if (e == null) {
      // Returns null rather than an empty array for a loader with no runtime, so callers must test
      // for null.
      return null;
    }
    return e.getSources();
  }

  public boolean isResourceReplaced(ClassLoader ucl, String name) {
    // While MonitorFacade reports active, no resource counts as replaced, whatever the loader's
    // runtime says.
    if (MonitorFacade.isActive()) return false;

    RebelSourceRuntime e = getState(ucl);
    if(e == null){
      return false;
    }
    // Only the runtime's availability decides the answer; the resource name is not consulted.
    return e.isAvailable();
  }

  public URL findResource(ClassLoader ucl, String name) {
    RebelSourceRuntime e = getState(ucl);
    // This method and the two below return null, not an empty result, when the loader has no
    // runtime.
    if(e == null){
      return null;
    }
    return e.getResource(name);
  }

  public Enumeration findResources(ClassLoader ucl, String name) {
    RebelSourceRuntime e = getState(ucl);
    if(e == null){
      return null;
    }

    return e.getResources(name);
  }

  public Enumeration findRebelResources(ClassLoader ucl, String name) {
    RebelSourceRuntime e = getState(ucl);
    if(e == null){
      return null;
    }

    return e.getRebelResources(name);
  }

  public Enumeration getTransparentResources(ClassLoader ucl, String name) {
    // The loader's own getResources runs inside a MonitorFacade enter and exit pair, and the
    // finally block keeps that pair balanced even when the lookup throws.
    MonitorFacade.enter();
    try {
      return ucl.getResources(name);
    } catch (IOException e) {
      // This method declares no checked exceptions, so the IOException is rethrown wrapped in an
      // unchecked exception.
      throw new RuntimeException(e);
    } finally {
      MonitorFacade.exit();
    }
  }

  public void recordClassResource(ClassLoader cl, String className, URL url) {
    RebelSourceRuntime e = getState(cl);
    if(e == null){
      return;
    }
    // Turns a binary class name into its resource path: com.acme.Foo becomes com/acme/Foo.class,
    // and a nested class keeps its $, as in com/acme/Foo$Bar.class.
    e.addResourceUrl(className.replace('.', '/') + ".class", url);
  }

  public ScanHelper getScanHelper(ClassLoader icl, String match) {
    // A null loader or null match gives null without calling the factory.
    if (icl == null || match == null)
      return null;
    return ScanHelperFactory.create(icl, match);
  }

  //integration processor api

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    // Each overload maps one registration shape, by class name, by loader, by loader and class
    // names, or for all loaders, onto the matching method of the shared registry, and adds no
    // checks of its own.
    processors.addClassProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.addLoaderClassProcessor(cl, className, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    processors.addClassProcessors(classNames, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    processors.addLoaderClassProcessors(cl, classNames, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor) {
    processors.addLoaderProcessor(cl, processor);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean allClassloaders) {
    processors.addProcessor(processor, allClassloaders);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor processor, boolean propagate) {
    processors.addLoaderProcessor(cl, processor, propagate);
  }
  
  public void addBootClassProcessor(String matchPrefix, ClassBytecodeProcessor processor) {
    processors.addStaticClassProcessor(matchPrefix, processor);
  }

  public static byte[] runBootClassProcessors(String className, byte[] classfileBuffer) {
    // Static so callers need no integration instance, and it transforms only with the
    // static-processor set that addBootClassProcessor fills.
    return processors.transformStatic(className, classfileBuffer);
  }

  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    processors.removeProcessor(processor);
  }
  
  public void removeIntegrationProcessors(ClassLoader cl){
    processors.unregisterLoader(cl);
  }
  
  // -- ClassLoader destruction notifications
  
  private static final ClassLoaderDestructionNotifier destructionListeners = new ClassLoaderDestructionNotifier();
  
  public void addClassLoaderDestructionListener(final ClassLoader cl, final ClassLoaderDestructionListener dl) {
    destructionListeners.addListener(cl, dl);
  }
  
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener dl) {
    destructionListeners.removeListener(dl);
  }
  
  public static void runDestructionListeners(ClassLoader cl) {
    // Static entry point that notifies the listeners added for this loader through
    // addClassLoaderDestructionListener.
    destructionListeners.notifyDestroyed(cl);
  }

  /**
   * Unlike the static flags below, this is held per instance. It is volatile so that a value set
   * on one thread is seen on others.
   */
  private volatile boolean partnerPlatform;
  
  public void setPartnerPlatform(boolean partnerPlatform) {
    this.partnerPlatform = partnerPlatform;
  }
  
  public boolean isPartnerPlatform() {
    return partnerPlatform;
  }

  // --- Advanced Plugins support and dependencies
  
  public boolean isCheckingPluginDependencies(ClassLoader cl) {
    return PluginManager.isCheckingDependencies(cl);
  }
  
  /**
   * Loaders passed to disablePlugins; nothing in this class removes an entry again.
   */
  private static final Set pluginsDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  
  public void disablePlugins(ClassLoader cl) {
    if (log.isInfoEnabled()) {
      log.info("Disabling starting plugins for: "+RebelJarUtil.identityToString(cl)+" by thread "+Thread.currentThread().getName());
    }
    pluginsDisabledLoaders.add(cl);
  }
  
  public static boolean arePluginsDisabled(ClassLoader cl) {
    // Checks only the explicit disable set; the webapp loader flags count only when wildcard is
    // true.
    return arePluginsDisabled(cl, false);
  }
  
  public static boolean arePluginsDisabled(ClassLoader cl, boolean wildcard) {
    // Example: a webapp loader set to disabled through setWebappsClassLoaderPluginsDisabled, but
    // never passed to disablePlugins, gives false here without wildcard and true with it.
    return pluginsDisabledLoaders.contains(cl) || 
         (wildcard && isWebappClassLoaderPluginsDisabled(cl));
  }
  
  /**
   * Registered webapp loaders, each mapped to whether its plugins are disabled; WeakHashMap holds
   * the keys weakly, so this map alone does not keep a loader reachable.
   */
  private static final Map webappLoaders = Collections.synchronizedMap(new WeakHashMap());
  
  public void registerWebappClassLoader(ClassLoader cl) {
    if (log.isInfoEnabled()) {
      log.info("Registering WebappClassLoader: "+RebelJarUtil.identityToString(cl));
    }
    // Registration starts with plugins enabled, so registering a loader again resets a TRUE flag
    // to FALSE.
    webappLoaders.put(cl, Boolean.FALSE);
  }

  public static boolean isWebappClassLoader(ClassLoader cl) {
    return webappLoaders.containsKey(cl);
  }

  public static boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl) {
    // An unregistered loader yields null here and so false.
    return Boolean.TRUE.equals(webappLoaders.get(cl));
  }

  public static void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean value) {
    if (log.isInfoEnabled()) {
      log.info((value ? "Disabling" : "Enabling") +" plugins for: "+RebelJarUtil.identityToString(cl));
    }
    // The boolean is autoboxed, and this put also registers the loader, so isWebappClassLoader
    // becomes true even without registerWebappClassLoader.
    webappLoaders.put(cl, value);
  }
  
  /**
   * Global switch shared by all instances; once set, it makes isReloadingDisabled true for every
   * loader, and nothing in this class clears it.
   */
  private static volatile boolean reloadingDisabled = false;

  public void disableReloading() {
    reloadingDisabled = true;
  }
  
  private static final Set reloadingDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  
  public void disableReloading(ClassLoader cl) {
    if (log.isInfoEnabled()) {
      log.info("Disabling reloading for: "+RebelJarUtil.identityToString(cl)+" by thread "+Thread.currentThread().getName());
    }
    reloadingDisabledLoaders.add(cl);
  }

  public static boolean isReloadingDisabled(ClassLoader cl) {
    return reloadingDisabled || reloadingDisabledLoaders.contains(cl);
  }

  private static final Set reloadDetectionDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  public void disableReloadDetection(ClassLoader cl) {
    if (log.isInfoEnabled()) {
      log.info("Disabling reload detection for '"+RebelJarUtil.identityToString(cl)+"'.");
    }
    reloadDetectionDisabledLoaders.add(cl);
  }

  public static boolean isReloadDetectionDisabled(ClassLoader cl) {
    return reloadDetectionDisabledLoaders.contains(cl);
  }

  public void addAfterMainCallback(AfterMainCallback callback) {
    // A null callback is ignored.
    if (callback != null) {
      // Once main has been signalled, the callback runs at once on the caller's thread instead of
      // being queued, and a failure is logged rather than thrown.
      if (MainContainerIntegration.mainCalled) {
        try {
          callback.afterMainCalled();
        } catch (Throwable t) {
          log.error("Failed to process AfterMainCallback", t);
        }
      } else {
        afterMainCallbacks.add(callback);
      }
    }
  }

  public static void fireAfterMainCallbacks() {
    // The set's monitor is held for the whole loop, as a synchronized set needs for iteration, so
    // additions from other threads wait until the queue is cleared.
    synchronized (afterMainCallbacks) {
      for (Iterator iter = afterMainCallbacks.iterator(); iter.hasNext();) {
        AfterMainCallback callback = (AfterMainCallback) iter.next();
        try {
          callback.afterMainCalled();
        } catch (Throwable t) {
          // A failing callback is logged and the loop goes on with the rest.
          log.error(t);
        }
      }
      // Clearing the set makes each queued callback run at most once per fire.
      afterMainCallbacks.clear();
    }
  }

  public void disableSecurityManager() {
    ReentryLatch.enter();
  }

  public void enableSecurityManager() {
    ReentryLatch.exit();
  }
}
