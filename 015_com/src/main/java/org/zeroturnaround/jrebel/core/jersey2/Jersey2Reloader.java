/*
 * Decides before each Jersey 2 request whether the application must be reloaded, and carries out
 * the reload. Construction builds a file watcher, reads the resource configuration and collects
 * the registered classes. beforeRequest then checks a forced-reload condition or the watcher. Only
 * if one of these fires does it run a change scan that looks at reloaded classes, the root
 * application, the config class and a config rescan. A positive scan reloads the container and
 * then reads the configuration and classes again. createReloader falls back to a subclass that
 * does nothing when construction throws.
 */
package org.zeroturnaround.jrebel.core.jersey2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JaxRsAnnotationChecker;
import org.zeroturnaround.javarebel.jaxrs.JrRootApplication;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class Jersey2Reloader {

  /** Logger.  */
  private static final Logger log = LoggerFactory.getLogger("Jersey2");

  /**
   * This reloader is built with a null container and overrides beforeRequest and destroy, so its
   * configuration, which is never set, is never read.
   */
  private static class NopReloader extends Jersey2Reloader {

    public NopReloader(JrContainer container) {
      super(container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeRequest() {
    }
  }

  /**
   * Any exception from the constructor, including a ClassCastException from the cast in
   * unwrapRuntimeConfig, is logged and replaced by a NopReloader. In the ClassCastException case
   * the log also records which class loaders supplied the container and its configuration.
   */
  public static Jersey2Reloader createReloader(JrContainer container) {
    try {
      return new Jersey2Reloader(container);
    } catch (ClassCastException e) {
      log.warn("Jersey2Reloader creation failed with ClassCastException", e);
      logContainerClass(container);
    } catch (Exception e) {
      log.warn("Jersey2Reloader creation failed", e);
    }
    log.warn("Jersey 2 reloading initialization failed. Reloading not enabled.");
    return new NopReloader(null);
  }

  private static void logContainerClass(JrContainer container) {
    if (container != null) {
      Class<? extends JrContainer> containerClazz = container.getClass();
      log.info("Container class is {} from {}", containerClazz.getName(), MiscUtil.identityToString(containerClazz.getClassLoader()));
      try {
        if (container.getJrConfiguration() != null) {
          Class<?> configurationClazz = container.getJrConfiguration().getClass();
          log.info("Configuration class is {} from {}", configurationClazz.getName(), MiscUtil.identityToString(configurationClazz.getClassLoader()));
        }
      } catch (Exception e) {
        log.warn("Finding configuration clazz fails with: {}", e.getMessage());
      }
    }
  }

  private final ReRunThrottler throttler = new ReRunThrottler();
  private final JrContainer container;
  /**
   * These volatile fields are replaced as a whole by reinitialize and destroy and read while
   * requests are handled, so each read sees the latest value written.
   */
  private volatile Watcher fileMonitor = null;
  private volatile Set<Class<?>> registeredClasses = Collections.emptySet();
  private volatile JrResourceConfig config;
  private volatile JaxRsAnnotationChecker pathChangeChecker;

  /**
   * A null container skips all registration, which leaves the watcher, config and
   * pathChangeChecker null.
   */
  public Jersey2Reloader(JrContainer container) {
    this.container = container;

    // begin registration
    if(container != null) {
      fileMonitor = buildFileMonitor();
      reinitialize();
      pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
    }

    // The returned map is discarded here; scanForChanges later calls the same collector with this
    // instance.
    ReloadedClassCollector.getReloadedClasses(this);
  }

  public void destroy() {
    // Once the watcher is null, isReloadRequired treats that as a change, so every later
    // beforeRequest runs the full scan.
    fileMonitor = null;
  }

  private Watcher buildFileMonitor() {
    List<Watcher> watchers = new ArrayList<Watcher>();
    // Rebel sources of the current thread's context class loader take precedence; the container's
    // real root path is watched only when that list is null.
    List<RebelSource> clSources = RebelXmlUtil.getRebelSources(MiscUtil.getContextClassLoader());
    if (clSources != null) {
      for (RebelSource source : clSources) {
        watchers.add(DirWatcher.make(source.getDir(), new RebelSourcePathFilter(source)));
      }
    } else {
      String path = container.getRealPath("/");
      if (path != null) {
        File asFile = new File(path);
        if (asFile.isDirectory()) {
          watchers.add(DirWatcher.make(asFile, null));
        }
      }
    }
    log.info("Watch list for {}: {}", this, watchers);
    return MultiWatcher.make(watchers);
  }

  private void reinitialize() {
    // Reads the configuration again each time, so the class set and the annotation checker match
    // whatever config the container currently holds.
    config = unwrapRuntimeConfig(container.getJrConfiguration());
    registeredClasses = WeakUtil.createWeakHashSet(collectClasses());
    pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
  }

  /**
   * Compared as a string with the config's runtime class name, so unwrapping needs no compile-time
   * reference to that Jersey class.
   */
  public static final String RUNTIME_CONFIG_FQCN = "org.glassfish.jersey.server.ResourceConfig$RuntimeConfig";

  private JrResourceConfig unwrapRuntimeConfig(JrResourceConfig config) {
    if (RUNTIME_CONFIG_FQCN.equals(config.getClass().getName())) {
      // The wrapped application must itself implement JrResourceConfig, or this cast throws.
      return (JrResourceConfig)config.getJrApplication();
    } else {
      return config;
    }
  }

  public void beforeRequest() {
    if (isReloadRequired()) {
      // Order matters: the container reloads first, then reinitialize reads the configuration that
      // the reload produced.
      reloadConfiguration();
      reinitialize();
    }
  }

  private boolean isReloadRequired() {
    StopWatch sw = log.createStopWatch("Jersey2Reloader#isReloadRequired");
    try {
      // When forceReload is true the watcher is not consulted. Otherwise a null or changed watcher
      // leads to a scan, and the scan alone decides the result.
      if (forceReload() || fileMonitor == null || fileMonitor.hasChanged()) {
        return scanForChanges();
      }
      return false;
    } finally {
      sw.stop();
    }
  }

  private boolean forceReload() {
    // True only when the application is a JrRootApplication and the throttler does not throttle
    // this call.
    return (config.getJrApplication() instanceof JrRootApplication) && !throttler.shouldThrottle();
  }

  private void reloadConfiguration() {
    log.info("Reloading Jersey 2 configuration");
    StopWatch sw = LoggerFactory.getLogger("Jersey2").createStopWatch("Jersey2Reloader#jrReload");
    try {
      // exit runs in finally, so the monitor is left even when jrReload throws.
      MonitorUtil.enter("JR_JERSEY2_RELOAD");
      container.jrReload();
    } finally {
      MonitorUtil.exit("JR_JERSEY2_RELOAD");
      sw.stop();
    }
  }

  private boolean scanForChanges() {
    log.info("Scanning for Jersey 2 configuration changes");
    // The checks do not stop early: later checks still run, and may refresh the config, after an
    // earlier one has already set the flag.
    boolean reloadRequired = false;

    // 1) class that contains resource methods
    Map<Class<?>, Collection<ClassEventListener.ChangeType>> reloadedSet = ReloadedClassCollector.getReloadedClasses(this);
    // Keeps only reloaded classes that are registered; for example, reloaded {A, B} with
    // registered {A, C} leaves {A}.
    reloadedSet.keySet().retainAll(registeredClasses);

    // A non-empty set still triggers no reload when the annotation checker reports that its
    // changes can be skipped.
    if (!reloadedSet.isEmpty() && !pathChangeChecker.canBeSkipped(reloadedSet)) {
      log.info("Reload triggered by {}", reloadedSet);
      reloadRequired = true;
    }

    // 2) class that implements Application and determines resources during reloads
    Object app = config.getJrApplication();

    if ((app instanceof JrRootApplication) && ((JrRootApplication) app).jrHasResourceChanges()) {
      log.info("Reload triggered by " + MiscUtil.identityToString(app) + " application class");
      reloadRequired = true;
    }

    // 3) class carrying configuration itself
    if (reloadedSet.containsKey(config.getClass())) {
      log.info("Reload triggered by " + config.getClass() + " config class");

      config.refresh();
      reloadRequired = true;
    }

    // 4) Scan config for classes Jersey
    Set<Class<?>> scanResult = new HashSet<Class<?>>(config.rescan());
    // Only classes new to the registered set count; for example, rescan {A, D} against registered
    // {A, C} leaves {D} and forces a reload.
    scanResult.removeAll(registeredClasses);
    if (!scanResult.isEmpty()) {
      log.info("Reload triggered by " + scanResult + " config rescan");
      reloadRequired = true;
    }

    return reloadRequired;
  }

  private Set<Class<?>> collectClasses() {
    Set<Class<?>> collected = new HashSet<Class<?>>();

    // Starts with the config's own class and the classes of any applications it wraps.
    addApplicationClass(collected, config);
    collected.addAll(config.getClasses());
    for (Object singleton : config.getSingletons()) {
      collected.add(singleton.getClass());
    }
    collected.addAll(getRegisteredClasses());

    // The collected set is passed through ClassReflectionUtil.getClassHierarchies before
    // reinitialize stores it.
    return ClassReflectionUtil.getClassHierarchies(collected);
  }

  private void addApplicationClass(Set<Class<?>> collected, Object app) {
    collected.add(app.getClass());

    // unwrap until find concrete application
    if (app instanceof JrResourceConfig) {
      Object wrapped = ((JrResourceConfig) app).getJrApplication();
      // Recursion stops when the wrapped application is null or is the same object.
      if (wrapped != null && wrapped != app) {
        addApplicationClass(collected, wrapped);
      }
    }
  }

  /**
   * Reads the registered classes of the config reflectively.
   */
  private Set<Class<?>> getRegisteredClasses() {
    try {
      // Called reflectively because getRegisteredClasses is not part of JrResourceConfig; any
      // failure gives an empty set instead of stopping collection.
      return (Set<Class<?>>) ReflectionUtil.invoke(config, "getRegisteredClasses");
    } catch (Exception e) {
      log.warn("ApplicationHandlerHelper#getRegisteredClasses", e);
      return Collections.emptySet();
    }
  }

  /**
   * Loads a class by name, or returns null when it is missing.
   */
  private static Class<?> loadOrNull(String name) {
    try {
      // Class.forName looks the name up with the class loader that defined Jersey2Reloader and
      // initializes the class.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

}
