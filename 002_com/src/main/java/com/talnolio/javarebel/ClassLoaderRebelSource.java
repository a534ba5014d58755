/*
 * Serves class and resource lookups for one host class loader by combining three sources: the
 * host's own lookup, a local source filtered from plugin resources, and a replaceable caching
 * active source. Lookups that reach the local or active sources first call
 * ensureSourceInitialized. That call does the one-time setup (attaching, registering rebel source
 * permissions, host.initialize), and InitializationState guards it. Class lookups also load
 * plugins, or wait a bounded time for another thread that is loading them. start and disable
 * change that shared state, so setup can run again or stop for good. Parsed configs are cached per
 * URL external form.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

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
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Class and resource lookup for a class loader managed by JRebel.
 */
public class ClassLoaderRebelSource implements RebelLoaderContext {

  /**
   * At most INIT_TIMEOUT_MS / WAIT_INTERVAL_MS = 30000 / 50 = 600 polls are made while waiting for
   * another thread's plugin loading.
   */
  private static final int WAIT_INTERVAL_MS = 50, INIT_TIMEOUT_MS = 30 * 1000;

  /**
   * When this is non-null, any lookup whose name or URL contains it is logged at info level with a
   * Throwable, so the caller's stack trace is recorded.
   */
  private static final String TRACKED_PATTERN = PluginConfig.getResourceTrace();

  /**
   * When more URLs than this are found, findResources logs only their count, unless trace logging
   * is enabled.
   */
  private static final int MAX_LOGGED_URLS = 10;
  static final Logger2 LOG = Logger2.getLogger("Core");

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * Keyed by URL.toExternalForm(). The synchronized wrapper lets storeConfig and lookupConfig run
   * from different threads without extra locking.
   */
  private final Map<String, ParsedConfig> resourceCache = Collections.synchronizedMap(new HashMap<String, ParsedConfig>());

  private final RebelClassLoaderHost host;

  /** Unique loader name. */
  final String loaderName;

  /**
   * Holds the bytes registered through addResource, keyed by name. It is separate from
   * activeSource and is not cleared by start or stop.
   */
  private final ClassBytecodeCache resourceRegistry;
  /** Handler which is used to resolve reloadable classes */
  private final GuardedClassResourceSource classResourceSource;

  /**
   * This is replaced wholesale by setSettings. It is volatile so that lookups on other threads,
   * which read it without a lock, see the new instance.
   */
  private volatile CachingResourceSource activeSource;
  /**
   * Starts as a FilteredResourceSource with no backing source. loadPlugins swaps it for one backed
   * by the collected plugin resources.
   */
  private volatile ResourceSource localSource;
  private final ResourceSource nativeSource;

  private final InitializationState initState;

  /**
   * Field order matters here: getSettings reads nativeSource and classResourceSource, so both must
   * be set before activeSource is built. Because activeSource is still null at that point,
   * getSettings skips copying any earlier configuration.
   */
  public ClassLoaderRebelSource(RebelClassLoaderHost host, ClassResourceSource source) {
    this.nativeSource = OverrideSources.createOverrideSource();
    this.initState = new InitializationState(this);
    this.host = host;
    loaderName = host.getName();
    resourceRegistry = new ClassBytecodeCache(loaderName);
    classResourceSource = new GuardedClassResourceSource(source);
    activeSource = getSettings().build();
    localSource = new FilteredResourceSource(null, null);
    // The native source is logged only when it is something other than the host's own class
    // loader.
    if (LOG.isInfoEnabled() && source != getClassLoader()) {
      LOG.info(loaderName + " is using native source " + source);
    }
  }

  public static void initialize() {
    ThrottledReloadHooks.init();
  }

  @Override
  public ParsedConfig lookupConfig(URL url) {
    // A URL must be non-null here. The method returns null when nothing was stored for the URL's
    // external form.
    return resourceCache.get(url.toExternalForm());
  }

  @Override
  public void storeConfig(URL url, ParsedConfig o) {
    // A null URL or a null config is ignored, so neither is ever stored in the cache.
    if (url == null || o == null) return;
    resourceCache.put(url.toExternalForm(), o);
  }

  /**
   * Make sure the source and the plugins are initialized.
   *
   * @return false if plugins are disabled or cannot be initialized at current invocation
   */
  public boolean ensureInitialized() {
    // Source setup runs before plugins, because tryBeginPlugins succeeds only once the state has
    // reached INITIALIZED.
    ensureSourceInitialized();
    return waitOrInitializePlugins();
  }

  /**
   * Start or restart resource searches.
   */
  public void start() {
    // Clears the caches, then requests a reset. If setup or plugin loading is in progress, the
    // reset is deferred until that phase ends, and after that the next lookup repeats setup.
    activeSource.clearCaches();
    initState.markForReset();
  }

  public void disable () {
    // Once disabled, both tryBeginInitialize and tryBeginPlugins return false, and later calls to
    // markForReset are ignored.
    initState.markDisabled();
  }

  public void disableThreadWait() {
    // This has an effect only while plugins are being loaded. Threads polling in
    // waitOrInitializePlugins then stop at their next check and return true.
    initState.disableWaiting();
  }

  private void initializeSource() {
    StopWatch w = PerfTimer.start("initializeRebelSource");
    try {
      logLoaderDetails(getClassLoader());
      try {
        ClassLoaderAttacher.attach(this);
      } catch (Throwable e) {
        // Attach failures are logged and swallowed, so permission registration and host.initialize
        // still run.
        LOG.errorToConsole("Error occured while initializing resource handling", e);
      }

      // hasReloadableClasses calls ensureSourceInitialized again on this same thread.
      // tryBeginInitialize recognises the re-entry through recursiveThreads and skips it, so there
      // is no recursion.
      if (hasReloadableClasses())
        RebelSourcePermissions.add(getRebelSources());

      host.initialize();
    } finally {
      w.stop();
    }
  }

  /**
   * Initialize plugins and related resource filtering.
   */
  private void loadPlugins() {
    StopWatch w = PerfTimer.start("initializePlugins");
    try {
      ClassLoader cl = getClassLoader();
      PluginSet pluginSources = PluginManager.collectPlugins(cl, classResourceSource);
      // localSource is replaced with the plugin-filtered source before startPlugins runs the
      // plugin classes.
      localSource = new FilteredResourceSource(pluginSources.resourceSource, PluginManager.getJarEntryNames());
      PluginManager.startPlugins(cl, pluginSources.pluginClassNames);
    } finally {
      w.stop();
    }
  }

  private void ensureSourceInitialized() {
    // A different thread that arrives while setup is in progress also gets true, so it runs
    // initializeSource as well. Only a thread re-entering its own setup is skipped.
    if (initState.tryBeginInitialize()) {
      initializeSource();
      initState.endInitialize();
    }
  }

  /**
   * Make sure plugins are initialized, optionally waiting for another thread that is currently initializing them.
   * @return false if plugins are disabled or neither initialized nor being initialized by another thread
   */
  private boolean waitOrInitializePlugins() {
    // Only the thread that moves the state from INITIALIZED to PLUGINS_RUNNING loads plugins. The
    // finally block still runs endPlugins when plugins are disabled, so the state ends as
    // PLUGINS_DONE and the method returns false.
    if (initState.tryBeginPlugins()) {
      try {
        LOG.debug("Thread {} on {} started to initialize plugins",
            Thread.currentThread().getName(),
            ClassPathUtil.identityToString(getClassLoader()));
        if (InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled(getClassLoader()))
          return false;
        loadPlugins();
      } finally {
        initState.endPlugins();
      }
      return true;
    }
    if (initState.isWaitingForOtherThread()) {
      int waitCount = 0;
      // With the current constants, maxWaits is 600, which is about 30 seconds of 50 ms intervals.
      int maxWaits = INIT_TIMEOUT_MS / WAIT_INTERVAL_MS;
      ClassLoader cl = getClassLoader();
      // If the caller holds the loader's monitor, cl.wait releases it during each interval, so the
      // initializing thread can acquire it. Thread.sleep would keep the monitor held.
      boolean holdsMonitor = cl != null && Thread.holdsLock(cl);
      try {
        do {
          // The wait ends as soon as the other thread's plugin loading finishes or waiting is
          // disabled.
          if (!initState.isWaitingForOtherThread()) return true;
          LOG.info("Thread {} is waiting for {} to be initialized by thread {}",
              Thread.currentThread().getName(),
              ClassPathUtil.identityToString(getClassLoader()),
              initState.initializingThread);
          if (holdsMonitor)
            cl.wait(WAIT_INTERVAL_MS);
          else
            Thread.sleep(WAIT_INTERVAL_MS);
        } while (++waitCount != maxWaits);
        // After 600 polls the timeout is logged, and the method still returns true.
        LOG.error(new Exception("Timeout when waiting for other plugin to initialize"));
      }
      catch (InterruptedException e) {
        // The interrupt flag is restored so callers further up can still see it. The method then
        // returns true.
        Thread.currentThread().interrupt();
      }
      return true;
    }
    // This is reached when no wait applies: the caller is itself the loading thread, waiting is
    // disabled, or the state is not PLUGINS_RUNNING.
    return false;
  }

  @Override
  public String toString() {
    return loaderName;
  }

  @Override
  public ClassLoader getClassLoader() {
    return host.getClassLoader();
  }

  /**
   * Obtain new settings for resource source initialization in this
   * class loader and delegates assigned.
   *
   */
  @Override
  public final CachingResourceSourceBuilder getSettings() {
    // Each call returns a new builder seeded with the native source, the guarded host and the
    // loader. The current activeSource then copies its own configuration into it. Callers change
    // the builder and pass it back through setSettings.
    CachingResourceSourceBuilder cfg = new CachingResourceSourceBuilder();
    cfg.setResourceSource(nativeSource);
    cfg.setHost(classResourceSource);
    cfg.setClassLoader(getClassLoader());
    if (activeSource != null) {
      activeSource.configure(cfg);
    }
    return cfg;
  }

  /**
   * Apply new configuration to the resource source.
   *
   */
  @Override
  public void setSettings(CachingResourceSourceBuilder cfg) {
    // The previous active source is simply dropped; its caches are not cleared here.
    activeSource = cfg.build();
  }

  /**
   * Stop resource search.
   *
   */
  public void stop() {
    // This only clears caches. Unlike start, it leaves the initialization state untouched.
    activeSource.clearCaches();
  }

  @Override
  public GuardedClassResourceSource getHost() {
    return classResourceSource;

  }

  public boolean isEnabled() {
    return true;
  }

  public boolean hasReloadableClasses() {
    ensureSourceInitialized();
    // The accessors below run source setup first but do not trigger plugin loading.
    return activeSource.hasRebelSource();
  }

  public boolean hasNativeSource() {
    ensureSourceInitialized();
    // nativeSource is final and assigned in the constructor, so setup has no effect on this
    // result.
    return nativeSource != null;
  }

  public RebelSource[] getRebelSources() {
    ensureSourceInitialized();
    return activeSource.getSources2();
  }

  public Resource getActiveResource(String name) {
    ensureSourceInitialized();
    return activeSource.getNativeClassResource(name);
  }

  public Resource getClassResource(String resourceName) {
    ensureSourceInitialized();
    // Only localSource is consulted here. Before plugins load, that source has nothing behind it.
    return ResourceArrays.getClassResource(localSource, resourceName);
  }

  public Resource findClassResource(String name) throws StacklessRuntimeException {
    // The two entry points differ only in the flag: findReloadableClassResource passes true so
    // that activeSource ignores source selectors.
    return searchClassResource(name, false);
  }

  public Resource findReloadableClassResource(String name) throws StacklessRuntimeException {
    return searchClassResource(name, true);
  }

  private Resource searchClassResource(String name, boolean ignoreSourceSelectors) throws StacklessRuntimeException {
    if (LOG.isTraceEnabled())
      LOG.trace(loaderName + " searching for class resource '" + name + "'.");
    return loadClassResource(name, ignoreSourceSelectors);
  }

  public void updateResource(String name, URL url, byte[] bytes) {
    // This writes straight into the active source without running setup first.
    activeSource.cacheClassBytes(name, url, bytes);
  }

  public void clearCache() {
    // Despite the method's name, this calls disable on the active source rather than clearCaches.
    activeSource.disable();
  }

  public Resource addResource(String name, byte[] bytes) {
    return resourceRegistry.cacheResource(name, bytes);
  }

  public Resource getLocalClassResource(String name) {
    return resourceRegistry.getClassResource(name);
  }

  public URL findResourceUrl(String name) {
    if (LOG.isTraceEnabled())
      LOG.trace("{} searching for resource '{}'.", loaderName, name);

    // A non-null host result is returned as is, with no setup and no info logging. Local sources
    // are searched only when the host finds nothing.
    URL url = host.findResource(name);
    if (url != null)
      return url;

    Resource r = findLocalResource(name);
    if (r != null) {
      url = r.toURL();
      if (LOG.isInfoEnabled()) {
        // When the name or the URL contains the tracked pattern, the info message also carries a
        // Throwable that records the call stack.
        if (TRACKED_PATTERN != null && (name.indexOf(TRACKED_PATTERN) != -1 || url.toString().indexOf(TRACKED_PATTERN) != -1))
          LOG.info(loaderName + " found resource: '" + name + "' from '" + url + "'.", new Throwable());
        else
          LOG.info("{} found resource: '{}' from '{}'.", loaderName, name, url);
      }
    } else {
      if (LOG.isTraceEnabled())
        LOG.trace("{} not found resource '{}'.", loaderName, name);
    }

    return url;
  }

  public URL findRebelResourceUrl(String name) {
    if (LOG.isTraceEnabled())
      LOG.trace("{} searching for rebel resource '{}'.", loaderName, name);

    // This follows the same order as findResourceUrl, except that the local step uses
    // findLocalRebelResource.
    URL url = host.findResource(name);
    if (url != null)
      return url;

    Resource r = findLocalRebelResource(name);
    if (r != null) {
      url = r.toURL();
      if (LOG.isInfoEnabled()) {
        if (TRACKED_PATTERN != null && (name.indexOf(TRACKED_PATTERN) != -1 || url.toString().indexOf(TRACKED_PATTERN) != -1))
          LOG.info(loaderName + " found rebel resource: '" + name + "' from '" + url + "'.", new Throwable());
        else
          LOG.info("{} found rebel resource: '{}' from '{}'.", loaderName, name, url);
      }
    } else {
      if (LOG.isTraceEnabled())
        LOG.trace("{} not found rebel resource '{}'.", loaderName, name);
    }
    return url;
  }

  public Enumeration<URL> findResources(String name) {
    if (LOG.isTraceEnabled())
      LOG.trace("{} searching for resources '{}'.", loaderName, name);

    Enumeration<URL> en = host.findResources(name);
    // Any non-null enumeration from the host wins, even an empty one.
    if (en != null)
      return en;

    Resource[] rs = findLocalResources(name);
    if (rs != null && rs.length > 0) {
      URL[] urls = new URL[rs.length];
      for (int i = 0; i < rs.length; i++)
        if (rs[i] != null)
          urls[i] = rs[i].toURL();
      final Enumeration<URL> enumeration = ResourceArrays.toEnumeration(urls);
      if (LOG.isInfoEnabled()) {
        // For example, with 25 URLs and only info enabled, just the count is logged. With trace
        // also enabled, the full list is written.
        if (urls.length > MAX_LOGGED_URLS && !LOG.isTraceEnabled())
          LOG.info(loaderName + " found resources: '" + name + "' from " + urls.length + " urls.");
        else
          LOG.info(loaderName + " found resources: '" + name + "' from '" + ArrayUtils.arrayToString(urls) + "'.");

        // This tracked-pattern stack log is written in addition to the normal info line above, not
        // instead of it.
        if (TRACKED_PATTERN != null && (name.indexOf(TRACKED_PATTERN) != -1 || ArrayUtils.arrayToString(urls).indexOf(TRACKED_PATTERN) != -1))
          LOG.info(loaderName + " found resources: '" + name + "' from " + urls.length + " urls.", new Throwable());
      }
      return enumeration;
    } else {
      if (LOG.isTraceEnabled())
        LOG.trace("{} not found resources '{}'.", loaderName, name);
    }
    return EMPTY_ENUMERATION;
  }

  public Enumeration<URL> findRebelResources(String name) {
    if (LOG.isTraceEnabled())
      LOG.trace(loaderName + " searching for rebel resources '" + name + "'.");

    Enumeration<URL> en = host.findResources(name);
    if (en != null)
      return en;

    Resource[] rs = findLocalRebelResources(name);
    // Unlike findResources, an empty array still takes this branch and yields an enumeration over
    // zero URLs.
    if (rs != null) {
      URL[] urls = new URL[rs.length];
      for (int i = 0; i < rs.length; i++)
        urls[i] = rs[i].toURL();
      final Enumeration<URL> enumeration = ResourceArrays.toEnumeration(urls);
      if (LOG.isInfoEnabled())
        LOG.info(loaderName + " found rebel resources: '" + name + "' from '" + ArrayUtils.arrayToString(urls) + "'.");
      return enumeration;
    } else {
      if (LOG.isTraceEnabled())
        LOG.trace(loaderName + " not found rebel resources '" + name + "'.");
    }

    return EMPTY_ENUMERATION;
  }

  /**
   * Maps a class resource name to the resource of its reloadable class name, if the host remaps it.
   */
  private String toReloadableResourceName(String resource) {
    // Names that do not end in .class pass through unchanged.
    if (!resource.endsWith(".class"))
      return resource;
    // For example, "com/a/B.class" becomes "com.a.B". If the host maps that to "com.a.B2", the
    // method returns "com/a/B2.class".
    String className = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
    String mappedClassName = mapReloadableClassName(className);
    if (!className.equals(mappedClassName)) {
      String mappedResource = mappedClassName.replace('.', '/') + ".class";
      LOG.info("{} found reloadable class resource '{}' for resource '{}'.", loaderName, mappedResource, resource);
      return mappedResource;
    }
    return resource;
  }

  /**
   * Returns the class name mapped by the host.
   */
  private String mapReloadableClassName(String className) {
    return host.mapClassName(className);
  }

  private Resource loadClassResource(String name, boolean ignoreSelector) throws StacklessRuntimeException {
    // Here name is a class name such as "com.a.B", not a resource path. The boolean result of the
    // plugin step is ignored.
    ensureSourceInitialized();

    waitOrInitializePlugins();

    RateEstimator.recordEvent();

    ClassLoader cl = getClassLoader();

    String mappedClassName = mapReloadableClassName(name);
    // For example, a mapped name "com.a.B2" gives the resource "com/a/B2.class".
    String mappedResource = mappedClassName.replace('.', '/') + ".class";
    if (LOG.isInfoEnabled() && !name.equals(mappedClassName))
      LOG.info(loaderName + " found reloadable class resource '" + mappedResource + "' for resource '" + name + "'.");

    // The exclusion check uses the requested name, not the mapped name.
    if (configuration.isManagedClassExcluded(cl, name)) {
      if (TRACKED_PATTERN != null && name.indexOf(TRACKED_PATTERN) != -1)
        LOG.info("Rejected class '" + name + "'.", new Throwable());
      else if (LOG.isTraceEnabled())
        LOG.trace("Rejected class '" + name + "'.");
      return null;
    }

    Resource r = activeSource.resolveClassResource(name, mappedClassName, mappedResource, ignoreSelector);
    if (r != null)
      return r;
    return null;
  }

  /**
   * Locate raw resource source for the given resource locally.
   */
  private Resource findLocalResource(String name) {
    ensureSourceInitialized();
    StopWatch w = PerfTimer.start("getLocalResource");
    try {
      RateEstimator.recordEvent();
      String res = toReloadableResourceName(name);
      // Plugin-filtered resources take precedence over the active source.
      Resource r = localSource.getLocalResource(res);
      if (r == null)
        r = activeSource.getLocalResource(res);
      return r;
    } finally {
      w.stop();
    }
  }

  /**
   * Find rebel resource, looking in the filtered local source first and then in the active source.
   */
  public Resource findLocalRebelResource(String name) {
    ensureSourceInitialized();
    StopWatch w = PerfTimer.start("getLocalRebelResource");
    try {
      RateEstimator.recordEvent();
      String res = toReloadableResourceName(name);

      Resource r = localSource.getLocalResource(res);

      if (r == null)
        r = activeSource.findRebelLocalResource(res);

      return r;
    } finally {
      w.stop();
    }
  }

  private Resource[] findLocalResources(String name) {
    ensureSourceInitialized();

    StopWatch w = PerfTimer.start("getLocalResources");
    try {
      RateEstimator.recordEvent();
      String res = toReloadableResourceName(name);
      // Matches from both sources are returned together, with the plugin-filtered ones passed
      // first.
      return ResourceArrays.concat(localSource.getLocalResources(res), activeSource.getLocalResources(res));
    } finally {
      w.stop();
    }
  }

  private Resource[] findLocalRebelResources(String name) {
    ensureSourceInitialized();
    String res = toReloadableResourceName(name);
    // Unlike findLocalResources, this is not timed and does not record a rate event. It reads the
    // active source's native local resources.
    return ResourceArrays.concat(localSource.getLocalResources(res), activeSource.getNativeLocalResources(res));
  }

  private void logLoaderDetails(ClassLoader cl) {
    // Each of the following blocks catches Throwable on its own, so one failure, including one
    // caused by a null loader, does not stop the other details from being logged.
    if (!LOG.isInfoEnabled()) return;

    try {
      String identity = cl.toString();
      if (!identity.equals(loaderName)) {
        LOG.info(loaderName + " toString(): " + identity);
      }
    } catch (Throwable e) {
      LOG.error(null, e);
    }

    try {
      if (cl instanceof URLClassLoader) {
        URL[] urls = ((URLClassLoader)cl).getURLs();
        if (urls != null)
          LOG.info(loaderName + " URLs: " + Arrays.asList(urls));
      }
    } catch (Throwable e) {
      LOG.error(null, e);
    }

    // log the parent chain
    try {
      ClassLoader parent = cl.getParent();
      if (parent != null) {
        // Produces a line such as "name parents: A, B", walking up the chain until getParent
        // returns null.
        StringBuilder sb = new StringBuilder(loaderName).append(" parents: ");
        while (parent != null) {
          sb.append(ClassPathUtil.identityToString(parent));
          parent = parent.getParent();
          if (parent != null) {
            sb.append(", ");
          }
        }
        LOG.info(sb.toString());
      }
    } catch (Throwable e) {
      LOG.error(null, e);
    }

  }

  /**
   * A single shared empty enumeration is returned for every miss.
   */
  private static final Enumeration<URL> EMPTY_ENUMERATION = Collections.emptyEnumeration();

}
