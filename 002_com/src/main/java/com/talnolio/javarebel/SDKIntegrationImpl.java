/*
 * Routes class-loader, resource and bytecode requests from integrations to per-loader registration
 * state, a shared bytecode processor registry, or static per-loader flag collections. Most
 * resource queries look up the loader's registration through resourcesFor, and return null or
 * false or do nothing when there is none, so unregistered loaders keep their own behaviour.
 * Bytecode enters through runBytecodeProcessors, runBootClassProcessors or processManagedClass and
 * passes through processorRegistry; the loader-scoped pass is skipped once a registration is
 * destroyed. Plugin, reloading, webapp and modular flags live in static weak collections shared by
 * all instances, while the constructor publishes the newest instance for static callers.
 * After-main callbacks are queued until fireAfterMainCallbacks runs once main has been signalled,
 * and are invoked immediately after that.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.javarebel.internalsdk.ExtendedIntegration;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.meta.VersionedClassMeta;
import com.talnolio.reload.ClearCacheManager;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassBytecodeProcessorCache;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;
import org.zeroturnaround.javarebel.util.BytecodeResource;

public class SDKIntegrationImpl implements ExtendedIntegration, org.zeroturnaround.javarebel.Integration {

  static final Logger2 log = Logger2.getLogger("Core-SDK");

  /**
   * Holds every processor added through the addIntegrationProcessor, addBootClassProcessor and
   * addLateIntegrationProcessor overloads; removeLoader drops a loader's entries both on explicit
   * removal and in runDestructionListeners.
   */
  private final BytecodeProcessorRegistry processorRegistry = new BytecodeProcessorRegistry();

  /**
   * LinkedHashSet keeps callbacks in registration order and ignores a second add of the same
   * callback; the synchronized wrapper guards single adds, while fireAfterMainCallbacks locks the
   * set itself to iterate it.
   */
  private final Set<AfterMainCallback> afterMainCallbacks = Collections.synchronizedSet(new LinkedHashSet<>());
  /**
   * Static and overwritten by every construction, so getInstance returns the most recently built
   * object, or null before the first one.
   */
  private static SDKIntegrationImpl instance;

  public SDKIntegrationImpl() {
        instance = this;
    }

  public static SDKIntegrationImpl getInstance() {
      return instance;
  }

  /**
   * Runs only the managed (global and loader-unnamed) processors on a class that the runtime defines
   * itself; the bytes stay unchanged while no instance exists yet.
   */
  public static byte[] processManagedClass(ClassLoader loader, String className, byte[] bytes) {
      // The field is read once into a local so that the null check and the processing call use the
      // same instance.
      SDKIntegrationImpl sdk = instance;
      // Only the managed pass runs here, with no owner module and a name normalized by NameUtil.
      return sdk == null ? bytes : sdk.processorRegistry.processManaged(null, loader, NameUtil.normalize(className), bytes);
  }

  @Override
  public void reinitializeClassLoader(ClassLoader classLoader) {
      // Restarts the loader's resource source; a loader with no registration is ignored.
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return;
      }
      resources.start();
  }

  @Override
  public URL[] getRebelURLs(ClassLoader classLoader) {
      return getRebelURLs(classLoader, false);
  }

  @Override
  public URL[] getRebelURLs(ClassLoader classLoader, boolean excludeCodeSources) {
      // The one-argument overload passes false, so code-source URLs are kept unless a caller asks
      // otherwise.
      return RebelSourceUrls.toUrls(getRebelSources(classLoader), excludeCodeSources);
  }

  @Override
  public RebelSource[] getRebelSources(ClassLoader classLoader) {
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return null;
      }
      return resources.getRebelSources();
  }

  @Override
  public boolean isResourceReplaced(ClassLoader classLoader, String name) {
      // While GuardFacade reports active, as it does inside the transparent lookups below that
      // call enter, the answer is false so the loader's own lookup is not redirected.
      if (GuardFacade.isActive()) {
          return false;
      }

      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return false;
      }

      // The name argument is not consulted; the answer depends only on whether the loader's source
      // is enabled.
      return resources.isEnabled();
  }

  @Override
  public URL findResource(ClassLoader classLoader, String name) {
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return null;
      }
      return resources.findResourceUrl(name);
  }

  @Override
  public URL findRebelResource(ClassLoader classLoader, String name) {
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return null;
      }
      return resources.findRebelResourceUrl(name);
  }

  @Override
  public Enumeration<URL> findResources(ClassLoader classLoader, String name) {
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return null;

      }
      return resources.findResources(name);
  }

  @Override
  public Enumeration<URL> findRebelResources(ClassLoader classLoader, String name) {
      ClassLoaderRebelSource resources = resourcesFor(classLoader);
      if (resources == null) {
          return null;
      }
      return resources.findRebelResources(name);
  }

  @Override
  public Enumeration<URL> getTransparentResources(ClassLoader classLoader, String resourceName) {
      // Entering before the lookup and exiting in finally keeps the guard balanced even when
      // getResources throws; the checked IOException is rethrown wrapped in a RuntimeException.
      GuardFacade.enter();
      try {
          return classLoader.getResources(resourceName);
      } catch (IOException e) {
          throw new RuntimeException(e);
      } finally {
          GuardFacade.exit();
      }
  }

  @Override
  public URL getTransparentResource(ClassLoader classLoader, String resourceName) {
      GuardFacade.enter();
      try {
          return classLoader.getResource(resourceName);
      } finally {
          GuardFacade.exit();
      }
  }

  @Override
  public void recordClassResource(ClassLoader loader, String className, URL url) {
      recordClassResource(loader, className, url, null);
  }

  @Override
  public void recordClassResource(ClassLoader loader, String className, URL url, byte[] bytecode) {
      ClassLoaderRebelSource resources = resourcesFor(loader);
      if (resources == null) {
          return;
      }
      // A binary name such as a.b.C becomes the resource path a/b/C.class; bytecode is null when
      // the three-argument overload is used.
      String name = className.replace('.', '/') + ".class";
      resources.updateResource(name, url, bytecode);
  }

  @Override
  public void useSeparateCacheForClassesAndResources(ClassLoader loader) {
      // The only effect is clearing the registered source's cache; unregistered loaders are left
      // as they are.
      ClassLoaderRebelSource resources = resourcesFor(loader);
      if (resources != null) {
          resources.clearCache();
      }
  }

  @Override
  public ScanHelper getScanHelper(ClassLoader loader, String name) {
      // A null loader or name yields null instead of a scanner.
      if (loader == null || name == null) {
          return null;
      }
      return ResourceScanner.createScanHelper(loader, name);
  }

  /**
   * Each addIntegrationProcessor overload forwards to its own registry method: global or scoped to
   * one loader, for one name, an array of names, or no names with a fullNames flag.
   */
  @Override
  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
      processorRegistry.addProcessor(className, processor);
  }

  @Override
  public void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor) {
      processorRegistry.addProcessorForLoader(loader, className, processor);
  }

  @Override
  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
      processorRegistry.addProcessors(classNames, processor);
  }

  @Override
  public void addIntegrationProcessor(ClassLoader loader, String[] classNames, ClassBytecodeProcessor processor) {
      processorRegistry.addProcessorsForLoader(loader, classNames, processor);
  }

  @Override
  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor) {
      processorRegistry.addLoaderProcessor(loader, processor);
  }

  @Override
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean fullNames) {
      processorRegistry.addClassProcessor(processor, fullNames);
  }

  @Override
  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor, boolean fullNames) {
      processorRegistry.addScopedProcessor(loader, processor, fullNames);
  }

  @Override
  public void addBootClassProcessor(String className, ClassBytecodeProcessor processor) {
      // Boot class processors are kept apart from the integration processors and are consulted
      // only by runBootClassProcessors.
      processorRegistry.addNamedProcessor(className, processor);
  }

  @Override
  public void addBootClassProcessor(String[] classNames, ClassBytecodeProcessor processor) {
      processorRegistry.addNamedProcessors(classNames, processor);
  }

  @Override
  public void addBootClassProcessor(ClassBytecodeProcessor processor) {
      processorRegistry.addUnnamedProcessor(processor);
  }

      public byte[] runBootClassProcessors(Module caller, String className, byte[] originalBytes) {
      // Runs the named boot processors for className with the calling module;
      // getProcessedBootClassNames reports the names registered for this pass.
      return processorRegistry.processNamedClass(caller, className, originalBytes);
  }

  public Collection<String> getProcessedBootClassNames() {
      return processorRegistry.getRegisteredClassNames();
  }

  @Override
  public void addLateIntegrationProcessor(ClassBytecodeProcessor processor) {
      processorRegistry.addLateProcessor(processor);
  }

  @Override
  public void addLateIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
      processorRegistry.addLateProcessor(className, processor);
  }

  @Override
  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
      // Removal is by processor instance; removeIntegrationProcessors instead drops everything
      // scoped to one loader.
      processorRegistry.removeProcessor(processor);
  }

  @Override
  public void removeIntegrationProcessors(ClassLoader loader) {
      processorRegistry.removeLoader(loader);
  }

  private final ClassLoaderDestructionRegistry destructionRegistry = new ClassLoaderDestructionRegistry();

  static {
    // The static initializer installs the JVM shutdown hook once when the class is initialized,
    // however many instances are constructed later.
    Runtime.getRuntime().addShutdownHook(new JvmShutdownHook("rebel-jvm-shutdown"));
  }
  @Override
  public void addClassLoaderDestructionListener(ClassLoader classLoader, ClassLoaderDestructionListener listener) {
      destructionRegistry.addListener(classLoader, listener);
  }

  @Override
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener destructionListener) {
      destructionRegistry.removeListener(destructionListener);
  }

  public void runDestructionListeners(ClassLoader loader) {
      // Loader-scoped processors are removed before the destruction listeners are notified.
      processorRegistry.removeLoader(loader);
      destructionRegistry.notifyDestroyed(loader);
  }

  @Override
  public boolean isCheckingPluginDependencies(ClassLoader loader) {
      return PluginManager.isDependencyCheckActive(loader);
  }

  /**
   * Weak identity set: a loader's entry disappears once the loader is collected, and lookups
   * compare by identity rather than equals.
   */
  private static final Set<ClassLoader> pluginsDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  @Override
  public void disablePlugins(ClassLoader loader) {
     log.info("Disabling starting plugins for: {}", ClassPathUtil.identityToString(loader));
     pluginsDisabledLoaders.add(loader);
  }

  public static boolean arePluginsDisabled(ClassLoader loader) {
      return pluginsDisabledLoaders.contains(loader);
  }



  /**
   * Built with createWeakHashSet rather than the identity variant used for the other loader sets,
   * so membership follows the loader's equals and hashCode.
   */
  private static final Set<ClassLoader> modularClassLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  @Override
  public void registerModularClassLoader(ClassLoader loader) {
      modularClassLoaders.add(loader);
  }

  public static boolean isModularClassLoader(ClassLoader loader) {
      return modularClassLoaders.contains(loader);
  }

  /**
   * FALSE marks a registered webapp loader with plugins enabled, TRUE one with plugins disabled.
   */
  private static final Map<ClassLoader, Boolean> webappClassLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  @Override
  public void registerWebappClassLoader(ClassLoader loader) {
      log.info("Registering WebappClassLoader: {}", ClassPathUtil.identityToString(loader));
      // Registering stores FALSE, so registering a loader again re-enables plugins that
      // setWebappsClassLoaderPluginsDisabled had turned off.
      webappClassLoaders.put(loader, Boolean.FALSE);
  }

  public static boolean isWebappClassLoader(ClassLoader loader) {
      // True for either stored value; plugin state is read separately through
      // isWebappClassLoaderPluginsDisabled.
      return webappClassLoaders.containsKey(loader);
  }

  public static boolean isWebappClassLoaderPluginsDisabled(ClassLoader loader) {
      return Boolean.TRUE.equals(webappClassLoaders.get(loader));
  }

  public static void setWebappsClassLoaderPluginsDisabled(ClassLoader loader, boolean disablePlugins) {
      log.info("{} plugins for: {}", disablePlugins ? "Disabling" : "Enabling", ClassPathUtil.identityToString(loader));
      // This also adds a loader that was never registered, which from then on counts as a webapp
      // loader.
      webappClassLoaders.put(loader, disablePlugins);
  }

  /**
   * With wildcard, a webapp loader whose plugins were disabled counts as well.
   */
  public static boolean arePluginsDisabled(ClassLoader loader, boolean wildcard) {
      // A loader passed to disablePlugins gives true either way; a webapp loader set to TRUE gives
      // true only when wildcard is true, and false otherwise.
      return arePluginsDisabled(loader) || (wildcard && isWebappClassLoaderPluginsDisabled(loader));
  }

  @Override
  public void makeTransparent(String className) {
  }

  @Override
  public boolean isFilteringMissingMethods() {
      return false;
  }

  /**
   * Per instance and volatile, so a value set on one thread is visible to readers on others.
   */
  private volatile boolean partnerPlatform;

  @Override
  public void setPartnerPlatform(boolean partnerPlatform) {
      this.partnerPlatform = partnerPlatform;
  }

  @Override
  public boolean isPartnerPlatform() {
      return partnerPlatform;
  }

  /**
   * Static, so the no-argument disableReloading on any instance turns reloading off for every
   * loader at once.
   */
  private static volatile boolean reloadingDisabled = false;

  public void disableReloading() {
      reloadingDisabled = true;
  }

  private static final Set<ClassLoader> reloadingDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  @Override
  public void disableReloading(ClassLoader loader) {
      log.info("Disabling reloading for: {}", ClassPathUtil.identityToString(loader));
      reloadingDisabledLoaders.add(loader);
  }

  public static boolean isReloadingDisabled(ClassLoader loader) {
      // The global flag wins: after disableReloading(), every loader reports true, listed or not;
      // before it, only loaders passed to disableReloading(loader) do.
      return reloadingDisabled || reloadingDisabledLoaders.contains(loader);
  }



  /**
   * Kept separate from reloadingDisabledLoaders, and isReloadDetectionDisabled does not consult
   * the global reloading flag.
   */
  private static final Set<ClassLoader> reloadDetectionDisabledLoaders = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  @Override
  public void disableReloadDetection(ClassLoader loader) {
      log.info("Disabling reload detection for {}", ClassPathUtil.identityToString(loader));
      reloadDetectionDisabledLoaders.add(loader);
  }

  @Override
  public boolean isReloadDetectionDisabled(ClassLoader loader) {
      return reloadDetectionDisabledLoaders.contains(loader);
  }

  @Override
  public void addAfterMainCallback(AfterMainCallback callback) {
      // A null callback is dropped without being queued.
      if (callback == null) {
          return;
      }

      // Once main has been signalled, the callback runs at once on the calling thread between
      // guard enter and exit, and any Throwable it throws is logged rather than propagated.
      if (SDKContainerIntegrationImpl.mainCalled) {
          try {
              disableSecurityManager();
              callback.afterMainCalled();
          } catch (Throwable t) {
              log.error("Failed to process AfterMainCallback", t);
          } finally {
              enableSecurityManager();
          }
      } else {
          afterMainCallbacks.add(callback);
      }
  }

  @Override
  public void fireAfterMainCallbacks() {
      StopWatch timer = PerfTimer.start("afterMain");
      try {
          disableSecurityManager();
          // Iterating the synchronized set requires holding its lock; clearing under the same lock
          // means a second call runs nothing, and adds from other threads wait until the clear is
          // done.
          synchronized (afterMainCallbacks) {
              for (AfterMainCallback callback : afterMainCallbacks) {
                  try {
                      callback.afterMainCalled();
                  } catch (Throwable t) {
                      // A failing callback is logged and the remaining callbacks still run.
                      log.error(t);
                  }
              }
              afterMainCallbacks.clear();
          }
      } finally {
          enableSecurityManager();
          timer.stop();
      }
  }

  @Override
  public void disableSecurityManager() {
      // This only enters ThreadActivityGuard, and enableSecurityManager exits it, so callers pair
      // the two in a finally block as done above.
      ThreadActivityGuard.enter();
  }

  @Override
  public void enableSecurityManager() {
      ThreadActivityGuard.exit();
  }

  @Override
  public void reportError(Throwable throwable, String subject, String toAddress) {
      // Error reports are suppressed once VM shutdown is in progress.
      if (!VmBooted.shutdownInProgress) {
          LicensingManager.getRuntime().sendErrorReport(throwable, subject, toAddress);
      }
  }

  @Override
  public ClassBytecodeProcessorCache getClassBytecodeProcessorCache() {
      return CbpCache.getInstance();
  }

  @Override
  public void bindToClassLoader(ClassLoader referencer, Object binding) {
      // The binding is attached to the store kept for the referencing loader.
      ClassLoaderStoreImpl.forLoader(referencer).bind(binding);
  }

      public byte[] runBytecodeProcessors(Module ownerModule, ClassLoader loader, String className, byte[] originalBytes, boolean useGenericProcessors) {
      // A registered class name skips every processor, including the generic pass, and the caller gets
      // back the very array it passed in. The check uses the raw name; the later passes use the
      // slashed name without its change marker.
      if (ThreadNameRegistry.isRegistered(className)) {
          return originalBytes;
      }
      String slashedName = ReloadSupport.stripMarker(className);
      byte[] resultBytes = originalBytes;

      // Loader-scoped processors are skipped only when a registration exists and is destroyed: no
      // registration means process, a live registration means process, a destroyed one means skip.
      ClassLoaderRegistration context = registrationFor(loader);
      if (context == null || !context.isDestroyed()) {
          resultBytes = processorRegistry.processClass(ownerModule, loader, slashedName, resultBytes);
      }
      // The generic pass receives the first pass's output and runs whenever requested, even for a
      // destroyed loader.
      if (useGenericProcessors) {
          resultBytes = processorRegistry.processManaged(ownerModule, loader, slashedName, resultBytes);
      }
      return resultBytes;
  }

  private ClassLoaderRegistration registrationFor(ClassLoader loader) {
      return ClassLoaderRegistry.getRuntime(loader);
  }

  private ClassLoaderRebelSource resourcesFor(ClassLoader loader) {
      // Returns null for unregistered loaders, which most public methods treat as a request to
      // leave the loader alone.
      ClassLoaderRegistration context = registrationFor(loader);
      if (context != null) {
          return context.getResourceRegistry();
      }
      return null;
  }

  @Override
  public void registerClassLoader(ClassLoader loader, ClassResourceSource source) {
      ClassLoaderRegistry.register(loader, source);
  }

  @Override
  public void unregisterClassLoader(ClassLoader loader) {
      // The registration is destroyed and the loader's module group disposed independently; each
      // step is skipped when its object is absent.
      ClassLoaderRegistration context = registrationFor(loader);
      if (context != null) {
          context.destroy();
      }
      ReloadModuleGroup group = ReloadSupport.forLoader(loader);
      if (group != null) {
          group.dispose();
      }
  }


  @Override
  public boolean isRegisteredClassLoader(ClassLoader loader) {
      ClassLoaderRegistration context = registrationFor(loader);
      // A destroyed registration is still returned by the lookup, so it has to be rejected
      // explicitly here.
      return context != null && !context.isDestroyed();
  }

  @Override
  public Class<?> findReloadableClass(ClassLoader loader, String name) throws ClassNotFoundException {
      // Internal-form names (containing '/'), java.* and com.talnolio.jrebelbase.* are never
      // looked up. These cases return null rather than throwing ClassNotFoundException.
      if (name == null) return null;
      if (name.indexOf('/') != -1) return null;
      if (name.startsWith("java.")) return null;
      if (name.startsWith("com.talnolio.jrebelbase")) return null;
      // Names registered as conflicting for this loader are resolved through the module registry.
      synchronized (conflictingClassesByLoader) {
          Set<String> conflicting = conflictingClassesByLoader.get(loader);
          if (conflicting != null && conflicting.contains(name)) {
              return ReloadSupport.lookupModule(name).loadClass(name);
          }
      }

      ClassLoaderRegistration ctx = registrationFor(loader);
      // An unregistered loader that has no conflicting entry for the name yields null.
      if (ctx == null) {
          return null;
      }
      return ctx.loadReloadableClass(name);
  }

  /**
   * Keys are held weakly, so a loader's name set goes away with the loader; a name recorded twice
   * appears once.
   */
  private static final Map<ClassLoader, Set<String>> conflictingClassesByLoader = new WeakHashMap<ClassLoader, Set<String>>();

  /**
   * Records a class that the module's own loader could not find, so that findReloadableClass
   * resolves it for this loader through the module registry.
   */
  public static void registerConflictingClass(ClassLoader loader, String name) {
      synchronized (conflictingClassesByLoader) {
          Set<String> names = conflictingClassesByLoader.get(loader);
          // The name set is created on the first conflict recorded for a loader.
          if (names == null) {
              names = new HashSet<String>();
              conflictingClassesByLoader.put(loader, names);
          }
          names.add(name);
      }
  }

  private Class<?> defineFromResource(ClassLoader loader, String name, Resource resource, ProtectionDomain protectionDomain, boolean initialize) {
      ClassLoaderRegistration ctx = registrationFor(loader);
      // An unregistered URLClassLoader is registered on its first define and looked up again; any
      // other unregistered loader gets null.
      if (ctx == null && loader instanceof URLClassLoader) {
          ClassLoaderRegistry.register((URLClassLoader) loader);
          ctx = registrationFor(loader);
      }
      if (ctx == null) return null;
      return ctx.defineReloadableClass(name, resource, protectionDomain, initialize);
  }

  private Class<?> defineFromBytes(ClassLoader loader, String name, byte[] bytes, ProtectionDomain protectionDomain, boolean initialize) {
      // The bytes are wrapped in a resource whose location is tmp: followed by the class name.
      return defineFromResource(loader, name, new BytecodeResource("tmp:" + name, bytes), protectionDomain, initialize);
  }

  @Override
  public Class<?> defineReloadableClass(ClassLoader loader, String name, Resource resource, ProtectionDomain protectionDomain, boolean initialize) {
      return defineFromResource(loader, name, resource, protectionDomain, initialize);
  }

  @Override
  public final Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] bytes, ProtectionDomain protectionDomain, boolean initialize) {
      return defineFromBytes(loader, name, bytes, protectionDomain, initialize);
  }

  @Override
  public final Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] bytes, ProtectionDomain protectionDomain) {
      // This overload always initializes the defined class.
      return defineFromBytes(loader, name, bytes, protectionDomain, true);
  }

  @Override
  public final boolean redefineReloadableClass(Class<?> clazz, byte[] bytes, boolean initialize) {
      // The class is redefined under its original name with no protection domain; true means a
      // class came back, false that the loader had no registration.
      return defineFromBytes(clazz.getClassLoader(), ReloadSupport.getOriginalName(clazz), bytes, null, initialize) != null;
  }

  @Override
  public final boolean redefineReloadableClass(Class<?> clazz, byte[] bytes) {
      return redefineReloadableClass(clazz, bytes, true);
  }

  @Override
  public void redefineClasses(ClassDefinition... definitions) {
      // A set, so a class named by several definitions is reloaded once; null definitions and
      // classes from unregistered loaders are skipped without error.
      Set<Class<?>> redefinedClasses = new HashSet<Class<?>>();
      for (ClassDefinition definition :  definitions) {
          if (definition == null) {
              continue;
          }
          Class definitionClass = definition.getDefinitionClass();
          ClassLoaderRegistration ctx = registrationFor(definitionClass.getClassLoader());
          if (ctx != null) {
              ctx.registerBytes(definitionClass.getName(), definition.getDefinitionClassFile());
              redefinedClasses.add(definitionClass);
          }
      }
      // Reloading is requested only when at least one definition belonged to a registered loader.
      if (!redefinedClasses.isEmpty()) {
          ReloadSupport.reloadClasses(redefinedClasses);
      }
  }

  @Override
  public void addCacheCleaner(CacheCleaner cleaner) {
      // Cache cleaners are registered globally, not per loader.
      ClearCacheManager.getInstance().register(cleaner);
  }

  @Override
  public Class<?> redefineReloadableHiddenClass(Class<?> hiddenClass, byte[] bytes) {
      VersionedClassMeta meta = ClassMeta.asVersioned(hiddenClass);
      MarkerContext ctx = meta.getReloadInfo();
      // The hidden class is defined for the latest version of the loader held by its marker context.
      return meta.getVersionInfo().defineClass(ctx.getLoader().getLatest(), bytes);
  }
}
