/*
 * Serves class and resource lookups for one class loader. Resource lookups ask the wrapped
 * RebelResourceSource first, then fall back to plugin resources and to a chain built from the
 * default, native and wrapped sources; class lookups go straight to that chain. Setup is lazy and
 * runs in two phases tracked by InitState: ensureInitialized prepares and registers the sources,
 * then waitForPlugins starts plugins once while other threads poll until it ends. resetInit sends
 * the runtime back through both phases, and disableInit stops any setup that has not yet begun.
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
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class RebelSourceRuntime implements BytecodeSource {

  /**
   * Checks whether this runtime is available for usage.
   */
  public boolean isAvailable() {
    return true;
  }

  /**
   * Returns the configuration cached for the given URL.
   */
  public RebelConfiguration getConfiguration(URL resource) {
    // Keyed by the URL's external form, so lookups compare URL text. A null URL throws, and an
    // uncached URL returns null.
    return (RebelConfiguration) urlCache.get(resource.toExternalForm());
  }

  /**
   * Caches the configuration for the given URL; null arguments are ignored.
   */
  public void putConfiguration(URL resource, RebelConfiguration rc) {
    if (resource != null && rc != null) {
      urlCache.put(resource.toExternalForm(), rc);
    }
  }
  private final String name;
  private final BytecodeResourceSource classResourceCollector;
  private final NativeResourceSource nativeSource;
  /**
   * Replaced wholesale by setSecondary and read without a lock, hence volatile.
   */
  private volatile RebelSourceChain rebelSource;
  /**
   * Starts as a plugin source over null and is replaced once initializePlugins has collected the
   * plugins for this loader.
   */
  private volatile ResourceSource pluginSource;
  private final ResourceSource defaultSource = DefaultResourceSourceFactory.create();
  private final Map urlCache = Collections.synchronizedMap(
    new HashMap());
  private final RebelResourceSource source;

  /**
   * Field initializers, including defaultSource, urlCache and initState, run before this body, so
   * getSecondary can already add defaultSource here.
   */
  public RebelSourceRuntime(RebelResourceSource source, ClassResourceSource builtin) {
    this.source = source;
    name = source.getSourceName();
    classResourceCollector = new BytecodeResourceSource(name);
    nativeSource = new NativeResourceSource(builtin);
    // rebelSource is still null at this point, so the first chain holds only the default, native
    // and wrapped sources, in that order.
    rebelSource = getSecondary().build();
    pluginSource = new PluginResourceSource(null);
    if (log.isInfoEnabled()) {
      // Logs only when the builtin loader differs from the wrapped source's loader.
      if (!builtin.equals(getClassLoader())) {
        log.info(name + " is using native source " + builtin);
      }
    }

  }
  private final InitState initState = new InitState(this);

  /**
   * Sources are prepared first because beginPlugins only starts once source setup has moved the
   * state to PLUGIN_NEW.
   */
  public void initialize() {
    ensureInitialized();
    waitForPlugins();
  }

  /**
   * Takes effect at once when no setup phase is running; during either phase it only flags a
   * retry, which is applied when that phase ends.
   */
  public void resetInit() {
    initState.markRetry();
  }

  public void disableInit() {
    initState.disable();
  }

  private void ensureInitialized() {
    // Returns false once setup is done, when the runtime is disabled, or when this thread is
    // already inside setup. That last case lets calls made during initializeRebelSource return at
    // once instead of recursing. A second thread arriving mid-setup gets true and runs setup as
    // well.
    if (initState.tryBeginInit()) {
      initializeRebelSource();
      // If another thread finished first, the state has already left INIT and this call changes
      // nothing.
      initState.endInit();
    }
  }

  private void initializeRebelSource() {
    PerfTimer sw =
      PerfTimer.createStopWatch("initializeRebelSource");
    try {
      logLoaderInfo(getClassLoader());
      try {
        // A failure here is logged and swallowed, so source registration, permissions and the
        // reset below still run.
        ResourceHandlingInitializer.initialize(this);
      } catch (Throwable t) {
        log.errorEcho("Error occured while initializing resource handling", t);
      }
      // registerSources calls hasSources and getSources, which re-enter ensureInitialized; the
      // same-thread check in tryBeginInit keeps this from looping.
      RebelSourceRegistry.registerSources(this);
      if (hasSources()) {
        RebelPermissions.add(getSources());
      }
      source.reset();
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private void initializePlugins() {
    PerfTimer sw =
      PerfTimer.createStopWatch("initializePlugins");
    try {
      ClassLoader cl = getClassLoader();
      ResourceHolder rh = PluginManager.collectPluginsFor(cl, nativeSource);
      // pluginSource is swapped before startPlugins runs, so lookups made while plugins start
      // already see the collected plugin resources.
      pluginSource = new PluginResourceSource(rh.source);
      PluginManager.startPlugins(cl, rh.resources);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private void waitForPlugins() {
    // Only the thread that moves the state from PLUGIN_NEW to PLUGIN_INIT runs this block. The
    // finally always ends the phase, even on failure or when plugins are disabled.
    if (initState.beginPlugins()) {
      try {
        log.debug("Thread {} on {} started to initialize plugins",
          new Object[]{Thread.currentThread().getName(),
          RebelJarUtil.identityToString(getClassLoader())});
        if (InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled
          (getClassLoader())) {
          // Returning here still runs endPlugins but skips reading the manifests.
          return;
        }
        initializePlugins();
      } finally {
        initState.endPlugins();
      }
      RebelUsageTracker.readManifests(getClassLoader());
    }
    // If the plugin init is busy on another thread, then we wait
    if (initState.isPluginInitInProgress()) {
      // Polls every 50 ms for at most 600 rounds, about 30 seconds. An interrupted sleep skips the
      // decrement, so interruptions do not shorten the wait.
      int maxWait = 30 * 20;
      do {
        if (!initState.isPluginInitInProgress()) {
          break;
        }
        try {
          log.info("Thread {} is waiting for {} to be initialized",
            new Object[]{Thread.currentThread().getName(),
            RebelJarUtil.identityToString(getClassLoader())});
          Thread.sleep(50);
          maxWait--;
        } catch (Exception e) {
          //ignore
        }
      } while (maxWait != 0);
      // After a timeout, only an error is logged and the caller carries on.
      if (maxWait == 0) {
        log.error(new Exception("Timeout when waiting for other plugin to initialize"));
      }
    }
  }

  public String toString() {
    return name;
  }

  public ClassLoader getClassLoader() {
    return source.getClassLoader();
  }

  public void setSecondary(RebelSourceChainBuilder rs) {
    // Replaces the whole chain, so a builder that omits the default, native and wrapped sources
    // drops them.
    rebelSource = rs.build();
  }

  /**
   * Returns a fresh builder holding the default, native and wrapped sources, followed by whatever
   * the current chain appends. A caller can add sources to it and pass it to setSecondary.
   */
  public RebelSourceChainBuilder getSecondary() {
    RebelSourceChainBuilder sb = new RebelSourceChainBuilder();
    sb.add(defaultSource);
    sb.add(nativeSource);
    sb.add(source);
    if (rebelSource != null) {
      rebelSource.appendTo(sb);
    }
    return sb;
  }

  public NativeResourceSource getPrimary() {
    return nativeSource;
  }

  public boolean hasSources() {
    ensureInitialized();
    return rebelSource.hasSources();
  }

  public boolean hasDefaultSource() {
    ensureInitialized();
    // True unless DefaultResourceSourceFactory.create returned null.
    return defaultSource != null;
  }

  public RebelSource[] getSources() {
    ensureInitialized();
    return rebelSource.getSources();
  }

  public Resource getClassResource(String name) {
    ensureInitialized();
    // Consults only the plugin source and, unlike the class lookups below, does not wait for
    // plugin setup.
    Resource res = ResourceArrays.getClassResource(pluginSource, name);
    return res;
  }

  public Resource findClassResource(String name)
    throws RebelClassNotFoundException {
    // needBytes is false here and true in loadClassResource; the flag is passed through to the
    // chain.
    return searchClassResource(name, false);
  }

  public Resource loadClassResource(String name)
    throws RebelClassNotFoundException {
    return searchClassResource(name, true);
  }

  private Resource searchClassResource(String cn, boolean needBytes)
    throws RebelClassNotFoundException {
    if (log.isTraceEnabled()) {
      log.trace(name + " searching for class resource '" + cn + "'.");
    }
    Resource resource = lookupClassResource(cn, needBytes);
    return resource;
  }

  public void addResourceUrl(String name, java.net.URL url) {
    rebelSource.addResourceUrl(name, url);
  }

  public Resource addResource(String name, byte[] bytes) {
    return classResourceCollector.addResource(name, bytes);
  }

  public URL getResource(String name) {
    if (log.isTraceEnabled()) {
      log.trace("{} searching for resource '{}'.", new Object[]{this.name, name});
    }
    // A URL from the wrapped source wins outright. Plugin and chain resources are searched only
    // when it returns null, and null is returned if neither finds one.
    URL url = source.findResource(name);
    if (url == null) {
      Resource res = getLocalResource(name);
      if (res != null) {
        url = res.toURL();
        if (log.isInfoEnabled()) {
          // When the rebel.resource.trace property is set and appears in the found URL, the log
          // entry carries a new Throwable so the caller's stack is recorded.
          if (traceProperty != null && url.toString().indexOf(traceProperty) != -1) {
            log.info(this.name + " found resource: '" + name + "' from '" + url + "'.", new Throwable());
          } else {
            log.info("{} found resource: '{}' from '{}'.", new Object[]{this.name, name, url});
          }
        }
      }
      if (res == null && log.isTraceEnabled()) {
        log.trace("{} not found resource '{}'.", new Object[]{this.name, name});
      }
    }
    return url;
  }

  public Enumeration getResources(String filter) {
    log.trace("{} searching for resources '{}'.", new Object[]{this.name, filter});
    // A non-null enumeration from the wrapped source is returned as is; null means falling back to
    // local resources.
    Enumeration e = source.findResources(filter);
    if (e == null) {
      Resource res[] = getLocalResources(filter);
      if (res != null && res.length > 0) {
        URL url[] = new URL[res.length];
        for (int i = 0; i < res.length; i++) {
          // Null entries in the local result leave null slots in the URL array.
          if (res[i] != null) {
            url[i] = res[i].toURL();
          }
        }
        e = ResourceArrays.toEnumeration(url);
        if (log.isInfoEnabled()) {
          // With more than 10 URLs, only the count is logged, unless trace logging is on.
          if (url.length > 10 && !log.isTraceEnabled()) {
            log.info(this.name + " found resources: '" + filter + "' from " + url.length + " urls.");
          } else {
            log.info(this.name + " found resources: '" + filter + "' from '" +
              ByteArrays.arrayToString(url) + "'.");
          }
        }
      } else {
        // Never returns null: with no local resources, the shared empty enumeration is used.
        e = EMPTY_ENUMERATION;
        log.trace("{} not found resources '{}'.", new Object[]{this.name, filter});
      }
    }
    return e;

  }

  public Enumeration getRebelResources(String filter) {
    if (log.isTraceEnabled()) {
      log.trace(this.name + " searching for rebel resources '" + filter + "'.");
    }
    Enumeration e = source.findResources(filter);
    if (e != null) {
      return e;
    }
    // Unlike getResources, every entry is converted without a null check. An empty but non-null
    // array still goes through toEnumeration and the info log.
    Resource res[] = getRebelLocalResources(filter);
    if (res != null) {
      URL url[] = new URL[res.length];
      for (int i = 0; i < res.length; i++) {
        url[i] = res[i].toURL();
      }
      e = ResourceArrays.toEnumeration(url);
      if (log.isInfoEnabled()) {
        log.info(this.name + " found rebel resources: '" + filter
          + "' from '" + ByteArrays.arrayToString(url) + "'.");
      }
    } else {
      e = EMPTY_ENUMERATION;
      if (log.isTraceEnabled()) {
        log.trace(this.name + " not found rebel resources '" + filter + "'.");
      }
    }
    return e;

  }

  /**
   * Maps only names ending in .class. For example, com/a/B.class becomes the class name com.a.B;
   * if mapClassName returns com.a.C, the result is com/a/C.class. Other names and unmapped classes
   * come back unchanged.
   */
  private String mapResourceName(String name) {
    String cn;
    String mappedCn;
    if (!name.endsWith(".class")) {
      return name;
    }
    cn = name.substring(0, name.length() - ".class".length());
    cn = cn.replace('/', '.');
    mappedCn = mapClassName(cn);
    if (!cn.equals(mappedCn)) {
      mappedCn = mappedCn.replace('.', '/') + ".class";
      log.info("{} found reloadable class resource '{}' for resource '{}'.",
        new Object[]{this.name, mappedCn, name});
      return mappedCn;
    }
    return name;
  }

  private String mapClassName(String cn) {
    return source.mapClassName(cn);
  }

  private Resource lookupClassResource(String name, boolean needBytes)
    throws RebelClassNotFoundException {
    ensureInitialized();
    // Class lookups wait for both setup phases, so they may block while another thread is starting
    // plugins.
    waitForPlugins();
    FrameRateMeter.recordEvent();
    String name2;
    ClassLoader cl = getClassLoader();
    name2 = mapClassName(name);
    // The mapped dotted name becomes a path; for example, com.a.B gives com/a/B.class.
    String aname =
      name2.replace('.', '/') + ".class";
    if (log.isInfoEnabled()) {
      if (!name.equals(name2)) {
        log.info(this.name + " found reloadable class resource '" + aname + "' for resource '" + name + "'.");
      }
    }
    // Exclusion is tested against the requested name, not the mapped one, and an excluded class
    // returns null without consulting the chain.
    if (configuration.isManagedClassExcluded(cl, name)) {
      if (log.isTraceEnabled()) {
        log.trace("Rejected class '" + name + "'.");
      }
      return null;
    }

    // The chain receives the requested name, the mapped name, the path, and whether bytes are
    // needed.
    Resource resource = rebelSource.findClassResource(name, name2, aname, needBytes);
    return resource;
  }

  private Resource getLocalResource(String name) {
    ensureInitialized();
    PerfTimer sw =
      PerfTimer.createStopWatch("getLocalResource");
    try {
      FrameRateMeter.recordEvent();
      name = mapResourceName(name);
      // After name mapping, plugin resources take precedence over the source chain.
      Resource res = pluginSource.getLocalResource(name);
      if (res == null) {
        res = rebelSource.getLocalResource(name);
      }
      return res;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private Resource[] getLocalResources(String name) {
    ensureInitialized();
    PerfTimer sw =
      PerfTimer.createStopWatch("getLocalResources");
    try {
      FrameRateMeter.recordEvent();
      name = mapResourceName(name);
      // Plugin results come before chain results in the combined array.
      return ResourceArrays.concatResources(
        pluginSource.getLocalResources(name), rebelSource.getLocalResources(name));
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private Resource[] getRebelLocalResources(String name) {
    ensureInitialized();
    name = mapResourceName(name);
    // Pairs plugin local resources with the chain's rebel resources rather than its local ones.
    return ResourceArrays.concatResources(pluginSource.
      getLocalResources(name), rebelSource.getRebelResources(name));
  }

  private void logLoaderInfo(ClassLoader cl) {
    if (!log.isInfoEnabled()) {
      return;
    }
    // Each probe has its own try, so a failing toString or getURLs still lets the parents be
    // logged; the outer catch covers getParent.
    try {
      try {
        String toStr = cl.toString();
        if (!toStr.equals(name)) {
          log.info(name + " toString(): " + toStr);
        }
      } catch (Throwable t) {
        log.error(null, t);
      }
      try {
        if ((cl instanceof URLClassLoader)) {
          URLClassLoader ucl = (URLClassLoader) cl;
          URL urls[] = ucl.getURLs();
          if (urls != null) {
            log.info(name + " URLs: " + Arrays.asList(urls));
          }
        }
      } catch (Throwable t) {
        log.error(null, t);
      }
      cl = cl.getParent();
      if (cl != null) {
        // Produces one line such as "name parents: A, B", listing identity strings from the direct
        // parent up to the root.
        StringBuffer sb = new StringBuffer(name).append(" parents: ");
        while (cl != null) {
          sb.append(RebelJarUtil.identityToString(cl));
          cl = cl.getParent();
          if (cl != null) {
            sb.append(", ");
          }
        }
        log.info(sb.toString());
      }
    } catch (Throwable t) {
      log.error(null, t);
    }
  }
  /**
   * Read once when this class is initialized.
   */
  private static final String traceProperty = PropertyReader.getProperty("rebel.resource.trace");
  private static final RebelLogger log = RebelLogger.getInstance("Core");
  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * One shared instance is returned by both resource-listing methods when nothing is found.
   */
  private static final Enumeration EMPTY_ENUMERATION = new EmptyEnumeration(null);

  /**
   * Tracks setup as a state machine: NEW moves to INIT while sources are prepared, then to
   * PLUGIN_NEW, to PLUGIN_INIT while plugins start, and to READY. DISABLED blocks both phases from
   * starting. Every method but isPluginInitInProgress is synchronized on this object.
   */
  private static class InitState {

    private InitState(RebelSourceRuntime source) {
      this.source = source;
      initThread = null;
      // Records which threads are currently inside source setup, keyed by Thread.
      initThreads = new WeakHashMap();
    }

    synchronized boolean tryBeginInit() {
      if (state == STATE_NEW) {
        log.trace("Initialize rebel source '{}' from thread '{}'.",
          new Object[]{source.name, RebelJarUtil.identityToString(Thread.currentThread())});

        initThreads.put(Thread.currentThread(), Boolean.TRUE);
        // The assignment always compares equal, so this branch moves to INIT and returns true.
        return (state = STATE_INIT) == STATE_INIT;

      } else if (state == STATE_INIT) {

        // The same thread arriving again means a re-entrant call from inside setup, which must not
        // start a nested setup.
        if (initThreads.containsKey(Thread.currentThread())) {
          log.trace("Skipping recursive initialization for rebel source '{}' from thread '{}'.",
            new Object[]{source.name, RebelJarUtil.identityToString(Thread.currentThread())});
          return false;

        } else {
          log.trace("Initialize rebel source '{}' from thread '{}' (already initializing from another thread).",
            new Object[]{source.name, RebelJarUtil.identityToString(Thread.currentThread())});
          // A different thread joins and runs setup too, instead of waiting.
          initThreads.put(Thread.currentThread(), Boolean.TRUE);

          return true;
        }

      } else {
        return false;
      }
    }

    synchronized void endInit() {
      // Only the first thread to finish advances the state; threads that joined later find it
      // already past INIT.
      if (state != STATE_INIT) {
        return;
      }
      initThreads.clear();
      state = STATE_PLUGIN_NEW;
      // A retry requested during source setup sends the state back to NEW, so the next
      // ensureInitialized repeats setup instead of moving on to plugins.
      if (retry) {
        retry = false;
        state = STATE_NEW;
      }
      log.trace("Rebel source '{}' intialized from thread '{}'.",
        new Object[]{source.name, RebelJarUtil.identityToString(Thread.currentThread())});

    }

    synchronized boolean beginPlugins() {
      if (state == STATE_PLUGIN_NEW) {
        state = STATE_PLUGIN_INIT;
        // Remembering the owner lets isPluginInitInProgress exempt it from waiting.
        initThread = Thread.currentThread();

        return true;
      }
      return false;
    }

    boolean isPluginInitInProgress() {
      // True only for threads other than the one running plugin setup, which keeps the owner from
      // waiting on itself.
      return state == STATE_PLUGIN_INIT && initThread != Thread.currentThread();
    }

    synchronized void endPlugins() {

      initThread = null;
      // Always reaches READY, or NEW if a retry was flagged meanwhile.
      state = STATE_READY;
      if (retry) {
        retry = false;
        state = STATE_NEW;
      }

    }

    synchronized void markRetry() {
      if (state == STATE_DISABLED) {
        return;
      }

      // Example: in READY the flag stays false and the state drops to NEW immediately; in
      // PLUGIN_INIT the flag is set, and endPlugins resets the state later.
      retry = state == STATE_INIT || state == STATE_PLUGIN_INIT;

      if (!retry) {
        state = STATE_NEW;
      }
    }

    synchronized void disable() {
      // Applies even mid-setup; endInit then leaves the state alone because it is no longer INIT.
      state = STATE_DISABLED;
    }
    final RebelSourceRuntime source;
    private int state;
    private boolean retry;
    private Thread initThread;
    private Map initThreads;
    private static final int STATE_NEW = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_PLUGIN_NEW = 2;
    private static final int STATE_PLUGIN_INIT = 3;
    private static final int STATE_READY = 4;
    private static final int STATE_DISABLED = 5;
  }
}
