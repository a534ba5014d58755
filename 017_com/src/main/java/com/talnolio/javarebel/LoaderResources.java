/*
 * Serves class and resource lookups for one managed class loader. Each lookup first drives lazy
 * setup through InitState: the first call registers the loader with ModuleRegistry or
 * ClassLoaderAttacher, and class lookups also load and initialise plugins, which supply the native
 * source. Resource names ending in .class are mapped to their reloadable class name, then searched
 * first in the plugin source and then in the runtime source built from the current settings. To
 * change a setting, the code copies rebelRules into a builder, changes it and builds a
 * replacement, which is published through a volatile field.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class LoaderResources implements ClassLoaderHook {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  /*
   * Cached reference to Configuration instance.
   */
  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /*
   * Cache of configurations by URL.
   */
  private final Map urlCache = Collections.synchronizedMap(new HashMap());

  /*
   * Context of the managed ClassLoader.
   */
  private final ClassLoaderState loaderContext;

  /*
   * Name of the ClassLoader.
   */
  private final String name;

  /*
   * Class resources created at runtime.
   */
  private final InMemoryResourceSource localResourceStore;

  /*
   * Class resource source for this ClassLoader.
   */
  private final GuardedClassResourceSource classSource;

  /*
   * Runtime resource source for this ClassLoader.
   */
  private volatile RuntimeResourceSource rebelRules;

  /*
   * Runtime resource source registered by plugins.
   */
  private volatile ResourceSource nativeSource;

  /*
   * Override resource source.
   */
  private final ResourceSource defaultSource;

  /*
   * Initialization state for our ClassLoader.
   */
  private final InitState initState;

  /*
   * Empty enumeration instance.
   */
  private static final Enumeration emptyEnumeration = new EmptyEnumeration(null);

  /*
   * Cached class whose file is served for the locator class resource.
   */
  static Class placeholderClass;

  /**
   * defaultSource and classSource must be assigned before getSettings, which reads them.
   * rebelRules is still null at that point, so the first builder copies no earlier state.
   * nativeSource wraps null until plugin setup replaces it.
   */
  public LoaderResources(ClassLoaderState loaderContext, ClassResourceSource source) {
    this.defaultSource = OverrideSources.findOverrideSource();
    this.initState = new InitState(null);
    this.loaderContext = loaderContext;
    this.name = loaderContext.getIdentity();
    this.localResourceStore = new InMemoryResourceSource(name);
    this.classSource = new GuardedClassResourceSource(source);
    this.rebelRules = getSettings().build();
    this.nativeSource = new NullSafeResourceSource(null);
    if (RebelLogger.isEnabled() && !source.equals(getClassLoader())) {
      RebelLogger.log(name + " is using native source " + source);
    }
  }

  /**
   * Returns null for a URL that was never stored; store ignores a null URL or config, so null
   * never marks a cached entry.
   */
  public ConfigFile lookup(URL url) {
    return (ConfigFile) urlCache.get(url);
  }

  public void store(URL url, ConfigFile config) {
    if (url != null && config != null) urlCache.put(url, config);
  }

  /**
   * Resets the setup state so the next lookup runs registration and plugin setup again; if setup
   * is running now, the reset takes effect when it finishes.
   */
  public void endInitializing() {
    this.initState.completePhase();
  }

  /**
   * Registration errors are logged, not rethrown, so ensureSourceInitialized still calls
   * finishInit, and a failed registration is not retried until endInitializing resets the state.
   */
  private void initializeRebelSource() {
    PerfTimer p = PerfTimer.createStopWatch("initializeRebelSource");
    try {
      logLoaderInfo(getClassLoader());
      try {
        if (LiveRebelSupport.isEnabled()) {
          ModuleRegistry.register(this);
        } else {
          ClassLoaderAttacher.attach(this);
        }
      } catch (Throwable t) {
        CORE_LOG.infoEcho("Error occured while initializing resource handling");
        CORE_LOG.errorEcho(t);
      }
    } finally {
      // createStopWatch may hand back null, hence the check.
      if (p != null) p.stop();
    }
  }

  /**
   * nativeSource is replaced before initPlugins runs, so lookups made during plugin init already
   * see the plugin source. An exception here leaves ensurePluginsInitialized before
   * finishPluginInit runs.
   */
  private void initializePlugins() {
    PerfTimer p = PerfTimer.createStopWatch("initializePlugins");
    try {
      ClassLoader cl = getClassLoader();
      PluginSetup setup = PluginRegistry.loadPlugins(cl, classSource);
      this.nativeSource = new NullSafeResourceSource(setup.resourceSource);
      PluginRegistry.initPlugins(cl, setup.plugins);
    } finally {
      if (p != null) p.stop();
    }
  }

  /**
   * Only the caller that wins beginInit runs setup. Concurrent callers, and re-entrant calls made
   * from inside setup, return at once and use whatever sources are set at that moment.
   */
  private void ensureSourceInitialized() {
    if (this.initState.beginInit()) {
      initializeRebelSource();
      this.initState.finishInit();
    }
  }

  /**
   * Has an effect only when the state is INITIALIZED, so plugins load after source setup and at
   * most once per reset.
   */
  private void ensurePluginsInitialized() {
    if (this.initState.beginPluginInit()) {
      initializePlugins();
      this.initState.finishPluginInit();
    }
  }

  public String toString() {
    return name;
  }

  public ClassLoader getClassLoader() {
    return loaderContext.getClassLoader();
  }

  /**
   * The fixed sources are set first, then the current rules copy their state in, so a change made
   * through the builder keeps every earlier setting.
   */
  public RuntimeSourceBuilder getSettings() {
    RuntimeSourceBuilder builder = new RuntimeSourceBuilder();
    builder.setResourceSource(defaultSource);
    builder.setClassResourceSource(classSource);
    builder.setContext(loaderContext);
    if (this.rebelRules != null) {
      this.rebelRules.copyStateTo(builder);
    }
    return builder;
  }

  /**
   * Replaces the rules wholesale; with LiveRebel enabled and rebel sources present, the context is
   * also asked to check for resource updates.
   */
  public void setSettings(RuntimeSourceBuilder builder) {
    this.rebelRules = builder.build();
    if (this.rebelRules.hasRebelSources() && LiveRebelSupport.isEnabled()) {
      this.loaderContext.checkResourceUpdates();
    }
  }

  /**
   * Read-modify-write through getSettings and setSettings, so any excluded roots set earlier are
   * carried over.
   */
  public void addPlugin(OverrideSource plugin) {
    RuntimeSourceBuilder builder = getSettings();
    builder.setRebelSource(plugin);
    setSettings(builder);
  }

  public void setClassPath(String[] roots) {
    RuntimeSourceBuilder builder = getSettings();
    builder.setExcludedRoots(roots);
    setSettings(builder);
  }

  public GuardedClassResourceSource getClassSource() {
    return this.classSource;
  }

  public boolean isAvailable() {
    return true;
  }

  /**
   * True once the current rules hold at least one rebel source.
   */
  public boolean isModified() {
    ensureSourceInitialized();
    return this.rebelRules.hasRebelSources();
  }

  public RebelSource[] getRebelSources() {
    ensureSourceInitialized();
    return this.rebelRules.getSources();
  }

  public Resource getResource2(String name) {
    ensureSourceInitialized();
    return this.rebelRules.getRebelClassResource(name);
  }

  /**
   * Unlike findClassResource, this reads only the plugin source, with no reloadable-name mapping
   * and no fallback to rebelRules.
   */
  public Resource getClassResource(String name) {
    ensureSourceInitialized();
    ensurePluginsInitialized();
    return ResourceArrays.getClassResource(this.nativeSource, name);
  }

  public Resource findClassResource(String className) throws RebelLoadException {
    if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(name + " searching for class resource '" + className + "'.");
    }
    return resolveClassResource(className);
  }

  /**
   * No setup is triggered here; the name and URL go straight into the current rules, and a later
   * setSettings rebuilds from their copied state.
   */
  public void registerResource(String name, URL location) {
    this.rebelRules.cacheResource(name, location);
  }

  /**
   * Classes created here are found by findClassResource before the exclusion check and before
   * rebelRules.
   */
  public Resource createResource(final String name, final byte[] bytes) {
    return this.localResourceStore.addClassResource(name, bytes);
  }

  public URL getResourceUrl(String name) {
    if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(this.name + " searching for resource '" + name + "'.");
    }
    // A request for the locator class file is answered with the URL of the class file of the
    // cached placeholder class, looked up through the managed loader. The cache is filled on first
    // use.
    if (name.equals(loaderContext.getLocatorClassName() + ".class"))
      return loaderContext.getClassLoader()
          .getResource(
              (placeholderClass == null ? (placeholderClass = classForName("com.talnolio.javarebel.om")) : placeholderClass)
                  .getName()
                  .replace('.', '/') + ".class");

    // Stays null when neither the plugin source nor the rules have the name.
    URL url = null;
    Resource resource = getLocalResource(name);
    if (resource != null) {
      url = resource.toURL();
      if (RebelLogger.isEnabled()) RebelLogger.log(this.name + " found resource: '" + name + "' from '" + url + "'.");
    } else if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(this.name + " not found resource '" + name + "'.");
    }
    return url;
  }

  public Enumeration getResources(String name) {
    if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(this.name + " searching for resources '" + name + "'.");
    }
    // The locator class gets a one-element enumeration built from getResourceUrl.
    if (name.equals(loaderContext.getLocatorClassName() + ".class"))
      return ResourceArrays.toEnumeration(new URL[] {getResourceUrl(name)});

    Resource[] resources = getLocalResources(name);
    // A null array and an empty array both return the shared empty enumeration.
    if (resources == null || resources.length <= 0) {
      if (CORE_LOG.isTraceEnabled()) {
        CORE_LOG.trace(this.name + " not found resources '" + name + "'.");
      }
      return emptyEnumeration;
    }
    URL[] urls = new URL[resources.length];
    for (int x = 0; x < resources.length; x++) {
      urls[x] = resources[x].toURL();
    }
    Enumeration res = ResourceArrays.toEnumeration(urls);
    if (RebelLogger.isEnabled()) {
      // With more than 10 URLs only the count is logged, unless trace is on.
      if (urls.length > 10 && !CORE_LOG.isTraceEnabled()) {
        RebelLogger.log(this.name + " found resources: '" + name + "' from " + urls.length + " urls.");
      } else {
        RebelLogger.log(this.name + " found resources: '" + name + "' from '" + ArrayUtils2.toArrayString(urls)
            + "'.");
      }
    }
    return res;
  }

  public Enumeration getRebelResources(String name) {
    if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(this.name + " searching for rebel resources '" + name + "'.");
    }
    if (name.equals(loaderContext.getLocatorClassName() + ".class"))
      return ResourceArrays.toEnumeration(new URL[] {getResourceUrl(name)});

    Resource[] resources = getLocalRebelResources(name);
    // Unlike getResources, a non-null empty array is returned as an empty enumeration and still
    // logged as found.
    if (resources != null) {
      URL[] urls = new URL[resources.length];
      for (int i = 0; i < resources.length; i++) {
        urls[i] = resources[i].toURL();
      }

      Enumeration res = ResourceArrays.toEnumeration(urls);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log(this.name + " found rebel resources: '" + name + "' from '" + ArrayUtils2.toArrayString(urls)
            + "'.");
      }
      return res;
    }

    if (CORE_LOG.isTraceEnabled()) {
      CORE_LOG.trace(this.name + " not found rebel resources '" + name + "'.");
    }
    return emptyEnumeration;
  }

  /**
   * Names without .class are returned unchanged. For "a/B.class" the lookup gets "a/B", slashes
   * kept; a match's dotted class name becomes slashed again, for example "x/C.class".
   */
  private String mapToReloadableName(String name) {
    if (!name.endsWith(".class")) return name;
    String className = name.substring(0, name.length() - ".class".length());
    String mappedName = name;
    ReloadableClass reloadableClass = ReloadableClassRegistry.findReloadableClass(loaderContext, className);
    if (reloadableClass != null) {
      name = reloadableClass.getClassName().replace('.', '/') + ".class";
    }
    if (RebelLogger.isEnabled()) {
      // This is a reference comparison, so it logs whenever the name was reassigned, even to equal
      // text.
      if (mappedName != name) RebelLogger.log(this.name + " found reloadable class resource '" + name + "' for resource '"
          + mappedName + "'.");
    }
    return name;
  }

  /**
   * Lookup order: in-memory classes, then the managed-class exclusion check, then rebelRules.
   * Example: "com.a.B" becomes "com/a/B.class" before mapping.
   */
  private Resource resolveClassResource(String className) throws RebelLoadException {
    ensureSourceInitialized();
    ensurePluginsInitialized();
    SystemLoad.check();
    ClassLoader classLoader = getClassLoader();
    String name = mapToReloadableName(className.replace('.', '/') + ".class");

    Resource r = this.localResourceStore.getLocalResource(name);
    if (r != null) return r;

    // An excluded class yields null even if rebelRules could supply it, but a class from
    // createResource is already returned above.
    if (LoaderResources.configuration.isManagedClassExcluded(classLoader, className)) {
      if (CORE_LOG.isTraceEnabled()) {
        CORE_LOG.trace("Rejected class '" + className + "'.");
      }
      return null;
    }
    r = rebelRules.findClassResource(className, name);
    if (r != null) return r;

    return null;
  }

  /**
   * Runs source setup but not plugin setup, so before plugins load the plugin source is the
   * wrapper around null.
   */
  private Resource getLocalResource(final String name) {
    ensureSourceInitialized();
    PerfTimer p = PerfTimer.createStopWatch("getLocalResource");
    try {
      SystemLoad.check();
      String reloadableName = mapToReloadableName(name);
      Resource resource = this.nativeSource.getLocalResource(reloadableName);
      if (resource == null) {
        resource = this.rebelRules.getLocalResource(reloadableName);
      }
      return resource;
    } finally {
      if (p != null) p.stop();
    }
  }

  private Resource[] getLocalResources(final String name) {
    ensureSourceInitialized();
    PerfTimer p = PerfTimer.createStopWatch("getLocalResources");
    try {
      SystemLoad.check();
      String reloadableName = mapToReloadableName(name);
      // Plugin-source results come first in the merged array, rule results after.
      return ResourceArrays.concatResources(this.nativeSource.getLocalResources(reloadableName),
          this.rebelRules.getLocalResources(reloadableName));
    } finally {
      if (p != null) p.stop();
    }
  }

  private Resource[] getLocalRebelResources(String name) {
    ensureSourceInitialized();
    String reloadableName = mapToReloadableName(name);
    Resource[] nativeResources = null;
    return ResourceArrays.concatResources(this.nativeSource.getLocalResources(reloadableName),
        this.rebelRules.getRebelLocalResources(reloadableName));
  }

  /**
   * Each probe has its own catch, so a failing toString or getURLs does not stop the rest of the
   * log. The parent chain is walked until getParent returns null.
   */
  private void logLoaderInfo(ClassLoader classLoader) {
    if (!RebelLogger.isEnabled()) return;
    try {
      try {
        String toString = classLoader.toString();
        if (!toString.equals(this.name)) RebelLogger.log(this.name + " toString(): " + toString);
      } catch (Throwable t) {
        CORE_LOG.error(t);
      }

      try {
        if (classLoader instanceof URLClassLoader) {
          URL[] urls = ((URLClassLoader) classLoader).getURLs();
          if (urls != null) {
            RebelLogger.log(this.name + " URLs: " + Arrays.asList(urls));
          }
        }
      } catch (Throwable t) {
        CORE_LOG.error(t);
      }

      ClassLoader parent = classLoader.getParent();
      if (parent != null) {
        StringBuffer buf = new StringBuffer(this.name + " parents: ");
        while (parent != null) {
          buf.append(org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(parent));
          parent = parent.getParent();
          if (parent != null) buf.append(", ");
        }
        RebelLogger.log(buf.toString());
      }
    } catch (Throwable t) {
      CORE_LOG.error(t);
    }
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with that cause, so
   * callers can use it inside an expression. Class.forName resolves through the loader that
   * defined LoaderResources.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
