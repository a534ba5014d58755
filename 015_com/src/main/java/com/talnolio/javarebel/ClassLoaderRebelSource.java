/*
 * Resolves classes, resources and rebel resources for one class loader by asking the owner first,
 * then the plugin resource source, then the active lookup. Every public lookup first triggers a
 * one-time lazy initialization guarded by an InitializationState. That initialization logs the
 * loader, installs resource handling, registers this source and grants file permissions. Plugin
 * start-up is done by the first thread that finds the base initialization finished, while other
 * threads wait for it. The active lookup is replaced as a whole: each setter copies its state into
 * a builder, changes one field and swaps in a freshly built lookup.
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
 * This class jois whole rebel source logi together.
 */
public class ClassLoaderRebelSource implements RebelSettings
{
  private static final int MAX_INITIAL_SIZE = 50;
  private static final int TIMEOUT_MS = 30000;
  /**
   * Above this count getResources logs only how many URLs were found, unless trace is on; for
   * example, 12 URLs give "from 12 urls".
   */
  private static final int MAX_LOGGED_URLS = 10;
  
  static final RebelLogger LOG = RebelLogger.getInstance("Core");

  /**
   * Shared by all instances; loadClassResource uses it to reject excluded class names before any
   * lookup.
   */
  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * Parsed configs are keyed by the URL's external-form string, so URLs are matched textually; the
   * synchronized wrapper serialises concurrent putConfig and getConfig calls.
   */
  private final Map<String, RebelConfig> urlCache = Collections.synchronizedMap(new HashMap<String, RebelConfig>());

  private final ExtendedResourceSource owner;

  // for logging purpose
  final String name;

  private final ByteCodeResourceSource byteResources;

  private final GuardedClassResourceSource classResourceSource;
  
  /**
   * Never changed in place; setListener replaces the reference, so a reader sees either the old
   * lookup or the new one.
   */
  private volatile ResourceLookup activeSource;
  /**
   * Starts as an empty ResourceSourceImpl and is replaced once initializePlugins has collected the
   * plugins.
   */
  private volatile ResourceSource pluginSource;
  private final ResourceSource nativeSource;
  
  private final InitializationState initState;

  public ClassLoaderRebelSource(ExtendedResourceSource owner, ClassResourceSource classResourceSource) {
    this.initState = new InitializationState(this);
    this.nativeSource = DirectoryMonitor.create();
    
    this.owner = owner;
    this.name = owner.getName2();

    this.byteResources = new ByteCodeResourceSource(name);
    this.classResourceSource = new GuardedClassResourceSource(classResourceSource);

    // activeSource is still null here, so getListener copies no earlier state; owner, nativeSource
    // and classResourceSource must already be set because the builder reads them.
    this.activeSource = getListener().build();
    this.pluginSource = new ResourceSourceImpl(null, null);

    // Compares the passed source with the parent loader by identity, and logs only when they
    // differ.
    if (LOG.isInfoEnabled() && classResourceSource != getParentLoader()) {
      LOG.info(name + " is using native source " + classResourceSource);
    }
  }

  /**
   * When a found URL contains this marker, the info log also carries a new Throwable, so the stack
   * of the caller is printed.
   */
  private static final String sourceMarker = PluginConfig.getResourceTrace();

  public static void cleanUp() {
    RebelSourceRegistry.init();
  }

  // need to cache parsed configuration per classloader.
  @Override
  public RebelConfig getConfig(URL url) {
    // Returns null when no config was stored for this URL's text; url must not be null.
    return urlCache.get(url.toExternalForm());
  }

  @Override
  public void putConfig(URL url, RebelConfig config) {
    // A null url or config is dropped silently, so the cache never holds a null entry.
    if (url == null || config == null)
      return;
    urlCache.put(url.toExternalForm(), config);
  }

  /**
   * Base initialization must come first, because plugin initialization only starts from the
   * INITIALIZED state; the result is that of initializePluginsOrWait.
   */
  public boolean initializeAndCheck() {
    ensureRebelSourceInitialized();
    return initializePluginsOrWait();
  }
  
  /**
   * Caches are cleared at once, while the state reset is deferred by InitializationState if an
   * initialization phase is still running.
   */
  public void prepareReload() {
    activeSource.clearCaches();
    initState.markReset();
  }
  
  public void markDisposed() {
    initState.markPluginsDisposed();
  }

  public void disableWaitCheck() {
    initState.disableWaiting();
  }

  /**
   * Runs each time the state goes from NEW to INITIALIZING, so it runs again after a reset. A
   * failure while installing resource handling is logged and not rethrown, so registration and
   * permissions still happen.
   */
  private void initializeRebelSource() {
    StopWatch watch = PerfTimer.start("initializeRebelSource");
    try {
      logLoaderInfo(getParentLoader());
      
    	try {
    	  // resource handling for this source
        ResourceHandler.install(this);
      } catch (Throwable e) {
        LOG.errorEcho("Error occured while initializing resource handling", e);
      }
      
      RebelSourceRegistry.register(this);
      // only grant permissions when there are rebel sources
      if (hasChanges()) {
        RebelPermissions.add(getRebelSources());  // create file permissions for given rebel-source dirs
      }
      owner.close();
    } finally {
      watch.stop();
    }
  }

  private void initializePlugins() {
    StopWatch watch = PerfTimer.start("initializePlugins");
    try {
      ClassLoader classLoader = getParentLoader();
      // pluginSource is swapped before startPlugins, so resource lookups made while plugins start
      // already see the plugin resources.
      PluginSelection plugins = PluginManager.collectPlugins(classLoader, classResourceSource);
      this.pluginSource = new ResourceSourceImpl(plugins.resourceSource, PluginManager.getLoadedPluginNames());
      PluginManager.startPlugins(classLoader, plugins.classNames);
    } finally {
      watch.stop();
    }
  }
  
  @Override
  public String toString() {
    return name;
  }

  
  /**
   * A second thread arriving during INITIALIZING also gets true and runs the initialization
   * itself. Whichever thread finishes first moves the state on, and the later endInitialization
   * call returns early.
   */
  private void ensureRebelSourceInitialized() {
    if (initState.beginInitialization())
    {
      initializeRebelSource();
      initState.endInitialization();
    }
  }
  
  /**
   * Returns true when this thread ran plugin initialization or waited for another thread to do so.
   * Returns false when plugins are disabled or no plugin phase applies, for example when plugins
   * are already done or the same thread re-enters.
   */
  private boolean initializePluginsOrWait() {
    if (initState.beginPluginInit()) {
      // only the thread that switched the state gets here
      try {
        LOG.debug("Thread {} on {} started to initialize plugins", 
            Thread.currentThread().getName(), RebelUtil.identityToString(getParentLoader()));

        // The finally block still ends the plugin phase, so the state becomes PLUGINS_DONE and no
        // thread retries.
        if (InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled(getParentLoader())) {
          return false;
        }
        initializePlugins();
      } finally {
        initState.endPluginInit();
      }
      return true;
    } else if (initState.shouldWaitForPlugins()) {
      try {
        int counter = 0;
        // 600 polls of 50 ms give 30,000 ms, the 30 seconds in the comment.
        int COUNTER_MAX = 600; // wait for maximum 30 seconds for other plugin to initialize
        ClassLoader parent = getParentLoader(); // can be null, bootstrap classloader    

        // if current thread is holding classloaders lock, then we should wait on the lock, and
        // release it to let other threads use the classloader (for example init plugins that use the classloader)
        boolean withLock = parent != null && Thread.holdsLock(parent);      

        do {
          // The check is repeated before every poll; it ends the wait once the plugin thread calls
          // endPluginInit, waiting is disabled, or the state is reset.
          if (!initState.shouldWaitForPlugins())
            return true;

          LOG.info("Thread {} is waiting for {} to be initialized by thread {}", Thread.currentThread().getName(),
              RebelUtil.identityToString(getParentLoader()), initState.initThread);

          // continue waiting until the classloader has been initialized by another thread.
          // it may also happen, that some classloaders get forgotten by the other
          // thread and the other thread will never initialize them. in that case everything
          // will get stuck and a timeout needs to happen.
          if (withLock) {
            // Waiting on the loader's monitor releases it for up to 50 ms; this is only legal
            // because withLock confirmed that this thread holds it.
            parent.wait(50);
          } else {
            Thread.sleep(50);
          }
          counter++;
          if (counter == COUNTER_MAX) {
            // The Exception is logged only for its stack trace. After the break the method still
            // returns true, as if plugins were ready.
            LOG.error(new Exception("Timeout when waiting for other plugin to initialize"));
            // break when the timeout happens
            break;
          }
        } while (true);

      } catch (InterruptedException e) {
        // The interrupt flag is restored for callers, and the method still reports true.
        Thread.currentThread().interrupt();        
      } 
      return true;      
    } 
    
    return false;
  }

  @Override
  public ClassLoader getParentLoader() {
    return owner.getClassLoader();
  }

  @Override
  public final ResourceLookupBuilder getListener() {
    // Each builder is seeded with the fixed native, class and runtime sources plus the current
    // lookup's state, so a setter changes one field and keeps the rest.
    ResourceLookupBuilder res = new ResourceLookupBuilder();

    res.setResourceSource(nativeSource);
    res.setNativeSource(classResourceSource);
    res.setRuntimeInfo(owner);
    
    if (activeSource != null)
      activeSource.copyStateTo(res);
    return res;
  }

  @Override
  public void setListener(ResourceLookupBuilder state) {
    activeSource = state.build();
  }
  
  public void refreshSources() {
    activeSource.clearCaches();
  }

  @Override
  public void setRebelSource(ResourceAccess resourceAccess) {
    // This is the shared pattern for the three setters below: copy the state, change one field,
    // then build and swap in a new lookup.
    ResourceLookupBuilder builder = getListener();
    builder.setRebelSource(resourceAccess);
    setListener(builder);
  }

  @Override
  public void setSourceRoots(String[] dirs) {
    ResourceLookupBuilder builder = getListener();
    builder.setSourceRoots(dirs);
    setListener(builder);
  }

  @Override
  public void setStrict(boolean val) {
    ResourceLookupBuilder builder = getListener();
    builder.setStrict(val);
    setListener(builder);
  }

  /**
   * @see RebelSettings#getSourceSet()
   */
  @Override
  public GuardedClassResourceSource getSourceSet() {
    return classResourceSource;
  }

  public boolean isReloadable() {
    return true;
  }

  /**
   * This method returns <code>true</code> if the active lookup has
   * rebel sources.
   */
  public boolean hasChanges() {
    ensureRebelSourceInitialized();
    return activeSource.hasRebelSource();
  }

  public boolean hasNativeSource() {
    ensureRebelSourceInitialized();
    return nativeSource != null;
  }

  public RebelSource[] getRebelSources() {
    ensureRebelSourceInitialized();
    return activeSource.getRebelSources();
  }

  public Resource findLocalResource(String name) {
    ensureRebelSourceInitialized();
    return activeSource.getRebelClassResource(name);
  }
  
  public Resource getClassResource(String name) {
    ensureRebelSourceInitialized();
    // Consults only the plugin source, never the active lookup.
    return ResourceArrays.getClassResource(pluginSource, name);
  }

  public Resource findClassResource(String name) throws RebelRuntimeException {
    return searchClassResource(name, false);
  }

  public Resource findReloadableClassResource(String name) throws RebelRuntimeException {
    return searchClassResource(name, true);
  }

  private Resource searchClassResource(String name, boolean checkIfReloadable) throws RebelRuntimeException {
    if (LOG.isTraceEnabled()) {
      LOG.trace(this.name + " searching for class resource '" + name + "'.");
    }
    return loadClassResource(name, checkIfReloadable);
  }

  public void addResourceUrl(String resourceName, URL u) {
    activeSource.addResource(resourceName, u);
  }

  public void clearCaches() {
    activeSource.disable();
  }
  
  public Resource addResourceBytes(String resourceName, byte[] bytes) {
    return byteResources.addClass(resourceName, bytes);
  }
  
  public Resource getByteResource(String resourceName) {
    return byteResources.getClassResource(resourceName);
  }

  public URL getResourceUrl(String name) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("{} searching for resource '{}'.", this.name, name);
    }

    // A non-null URL from the owner takes priority, and the local plugin and active lookups are
    // skipped.
    URL url = owner.findURL(name); 
    if (url != null) {
      return url;
    }
    
    final Resource classResource = getLocalResource(name);
    if (classResource != null) {
      url = classResource.toURL();
      if (LOG.isInfoEnabled()) {
        // Checks the marker against the found URL's text and logs with a stack trace on a match.
        if (sourceMarker != null && url.toString().indexOf(sourceMarker) != -1) {
          LOG.info(this.name + " found resource: '" + name + "' from '" + url + "'.", new Throwable());
        } else {
          LOG.info("{} found resource: '{}' from '{}'.", this.name, name, url);
        }
      }
    } else {
      if (LOG.isTraceEnabled()) {
        LOG.trace("{} not found resource '{}'.", this.name, name);
      }
    }
    // Returns null when neither the owner nor the local sources know the name.
    return url;
  }

  public URL getRebelResourceUrl(String name) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("{} searching for rebel resource '{}'.", this.name, name);
    }
    
    URL url = owner.findURL(name); 
    if (url != null) {
      return url;
    }
    
    final Resource classResource = getLocalRebelResource(name);
    if (classResource != null) {
      url = classResource.toURL();
      if (LOG.isInfoEnabled()) {
        if (sourceMarker != null && url.toString().indexOf(sourceMarker) != -1) {
          LOG.info(this.name + " found rebel resource: '" + name + "' from '" + url + "'.", new Throwable());
        } else {
          LOG.info("{} found rebel resource: '{}' from '{}'.", this.name, name, url);
        }
      }
    } else {
      if (LOG.isTraceEnabled()) {
        LOG.trace("{} not found rebel resource '{}'.", this.name, name);
      }
    }
    return url;
  }


  /**
   * A single shared empty enumeration returned whenever no resources are found, so getResources
   * and getRebelResources never return null from the local path.
   */
  private static final Enumeration<URL> EMPTY_ENUMERATION = new EmptyEnumeration<URL>();

  public Enumeration<URL> getResources(String name)
  {
    LOG.trace("{} searching for resources '{}'.", this.name, name);
    // A non-null enumeration from the owner is returned as it is, even when it is empty.
    Enumeration<URL> classResource = owner.findURLs(name);
    if (classResource != null) {
      return classResource;
    }

    Resource[] res = getLocalResources(name);
    if (res != null && res.length > 0) {
      URL[] urls = new URL[res.length];      
      for (int i = 0; i < res.length; i++) {
        // A null entry in res leaves a null slot at the same index in urls.
        if (res[i] != null) {
          urls[i] = res[i].toURL();
        }
      }
      
      Enumeration<URL> enumr = ResourceArrays.toEnumeration(urls);
      if (LOG.isInfoEnabled()) {
        // With 12 URLs and trace off, only the count is logged; with trace on, or with 10 URLs or
        // fewer, the full list is logged.
        if (urls.length > MAX_LOGGED_URLS && !LOG.isTraceEnabled()) {
          LOG.info(this.name + " found resources: '" + name + "' from " + urls.length + " urls.");
        } else {
          LOG.info(this.name + " found resources: '" + name + "' from '" + ArrayUtil.arrayToString(urls) + "'.");
        }
        // This check is independent of the log above, so a marker hit logs the resources a second
        // time with a stack trace.
        if (sourceMarker != null && ArrayUtil.arrayToString(urls).indexOf(sourceMarker) != -1) {
          LOG.info(this.name + " found resources: '" + name + "' from " + urls.length + " urls.", new Throwable());
        }
      }

      return enumr;
    } else {
      LOG.trace("{} not found resources '{}'.", this.name, name);
      return EMPTY_ENUMERATION;
    }
  }

  public Enumeration<URL> getRebelResources(String name) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(this.name + " searching for rebel resources '" + name + "'.");
    }
    
    Enumeration<URL> classResource = owner.findURLs(name);
    if (classResource != null) {
      return classResource;
    }

    Resource[] res = getLocalRebelResources(name);
    // Only a null array falls back; an empty array still yields an empty enumeration from
    // toEnumeration.
    if (res != null) {
      URL[] urls = new URL[res.length];
      for (int i = 0; i < res.length; i++) {
        urls[i] = res[i].toURL();
      }

      Enumeration<URL> enumr = ResourceArrays.toEnumeration(urls);
      if (LOG.isInfoEnabled()) {
        LOG.info(this.name + " found rebel resources: '" + name + "' from '" + ArrayUtil.arrayToString(urls) + "'.");
      }
      return enumr;
    } else {
      if (LOG.isTraceEnabled()) {
        LOG.trace(this.name + " not found rebel resources '" + name + "'.");
      }
      return EMPTY_ENUMERATION;
    }
  }
  
  private String resolveClassResource(String name)
  {
    // Names that do not end in ".class" pass through unchanged. For example, "a/B.class" becomes
    // "a.B"; if the owner maps it to "a.C", the result is "a/C.class".
    if (!name.endsWith(".class")) 
      return name;
    String classNam = name.substring(0, name.length() - ".class".length()).replace('/', '.');
    String mappedName = resolveClassName(classNam);
    if (!classNam.equals(mappedName)) {
      String newName = mappedName.replace('.', '/') + ".class";
      LOG.info("{} found reloadable class resource '{}' for resource '{}'.", this.name, newName, name);

      return newName;
    } else {
      return name;
    }
  }
  
  private String resolveClassName(String className)
  {
    return owner.mapName(className);
  }
  
  /**
   * Plugin initialization or waiting happens before every class lookup, but its result is ignored
   * here. Each call also records one load event.
   */
  private Resource loadClassResource(String recName, boolean useStrict) throws RebelRuntimeException {
    ensureRebelSourceInitialized();
    initializePluginsOrWait();
    LoadAverage.recordEvent();

    ClassLoader classLoader = getParentLoader();

    String mappedName = resolveClassName(recName);
    // For example, a mapped name "a.B" gives the resource path "a/B.class".
    String mappedResource = mappedName.replace('.', '/') + ".class";
    if (LOG.isInfoEnabled() && !recName.equals(mappedName)) {
      LOG.info(this.name + " found reloadable class resource '" + mappedResource + "' for resource '" + recName + "'.");
    }

    // The exclusion check uses the requested name, not the mapped one.
    if (configuration.isManagedClassExcluded(classLoader, recName)) {
      if (LOG.isTraceEnabled())
        LOG.trace("Rejected class '" + recName + "'.");
      return null;
    }

    // The active lookup receives the original name, the mapped name, the mapped path and the
    // strict flag from findReloadableClassResource.
    Resource classBytes = activeSource.getClassResource(recName, mappedName, mappedResource, useStrict);
    if (classBytes != null) {
      return classBytes;
    }

    return null;
  }

  private Resource getLocalResource(String recName) {
    ensureRebelSourceInitialized();
    StopWatch watch = PerfTimer.start("getLocalResource");
    try {
      LoadAverage.recordEvent();
      recName = resolveClassResource(recName);
      
      // The plugin source wins; the active lookup is asked only when the plugin source has no
      // match.
      Resource classBytes = pluginSource.getLocalResource(recName);
      if (classBytes == null) {
        classBytes = activeSource.getLocalResource(recName);
      }
      return classBytes;
    } finally {
      watch.stop();
    }
  }

  public Resource getLocalRebelResource(String recName) {
    ensureRebelSourceInitialized();
    StopWatch watch = PerfTimer.start("getLocalRebelResource");
    try {
      LoadAverage.recordEvent();
      recName = resolveClassResource(recName);
      
      Resource classBytes = pluginSource.getLocalResource(recName);
      if (classBytes == null) {
        classBytes = activeSource.findLocalResource(recName);
      }
      return classBytes;
    } finally {
      watch.stop();
    }
  }

  private Resource[] getLocalResources(String recName) {
    ensureRebelSourceInitialized();
    StopWatch watch = PerfTimer.start("getLocalResources");
    try {
      LoadAverage.recordEvent();
      recName = resolveClassResource(recName);
      // Plugin results come before active-lookup results in the combined array.
      return ResourceArrays.concat(pluginSource.getLocalResources(recName), activeSource.getLocalResources(recName));
    } finally {
      watch.stop();
    }
  }

  private Resource[] getLocalRebelResources(String recName) {
    ensureRebelSourceInitialized();
    // Unlike getLocalResources, this records no load event and has no timer.
    recName = resolveClassResource(recName);    
    return ResourceArrays.concat(pluginSource.getLocalResources(recName), activeSource.findRebelLocalResources(recName));
  }

  /**
   * Each of the three sections is wrapped in its own try, so a Throwable in one is logged as an
   * error and the remaining sections still run.
   */
  private void logLoaderInfo(final ClassLoader loader) {
    if (!LOG.isInfoEnabled()) {
      return;
    }
    
    try {
      final String toString = loader.toString();
      // The loader's toString is logged only when it adds something beyond this source's name.
      if (!toString.equals(this.name)) {
        LOG.info(this.name + " toString(): " + toString);
      }
    } catch (Throwable x) {
      LOG.error(null, x);
    }
    
    try {
      if (loader instanceof URLClassLoader) {
        final URL[] urls = ((URLClassLoader)loader).getURLs();
        if (urls != null) 
          LOG.info(this.name + " URLs: " + Arrays.asList(urls));
      } 
    } catch (Throwable x) {
      LOG.error(null, x);
    }

    try {
        final ClassLoader parentLoader = loader.getParent(); 
        if (parentLoader != null) {
          final StringBuilder sb = new StringBuilder(this.name).append(" parents: ");
          
          ClassLoader pl = parentLoader;
          // The loop walks up to the bootstrap loader. For a chain A to B, it logs "name parents:
          // A, B" using identity strings, with a comma only between entries.
          while (pl != null) {
            final String msg = RebelUtil.identityToString(pl);
            sb.append(msg);
            pl = pl.getParent();
            if (pl != null) {
              sb.append(", ");              
            }
          }
          
          LOG.info(sb.toString());
        }        
    } catch (Throwable x) {
      LOG.error(null, x);      
    }
  }
}
