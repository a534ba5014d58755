/*
 * Watches a Jersey 2 container's source folders and reloaded classes, and before each request
 * decides whether to rebuild the container's configuration. Construction with a non-null container
 * builds a file monitor, takes a snapshot of the config and the classes it registers, and adds a
 * class-reload listener that records reloaded classes from that snapshot. beforeRequest runs
 * scanForChanges only when a root application forces it or watched files are dirty. A positive
 * scan calls jrReload and then takes a new snapshot. reloadedClasses is shared between the
 * listener and the request thread. createReloader falls back to an inert reloader when
 * construction fails.
 */
package org.glassfish.jersey.server;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jaxrs.JaxRsAnnotationChecker;
import org.zeroturnaround.javarebel.jaxrs.JrRootApplication;
import org.zeroturnaround.javarebel.util.RebelXmlUtil;

/**
 * Jersey 2 integration reloader.
 */
public class Jersey2Reloader {

  private static final Logger log = LoggerFactory.getLogger("Jersey2");

  /**
   * Resolved once when the class loads and null if that nested class is absent; getClass never
   * returns null, so unwrapRuntimeConfig then never unwraps.
   */
  private static final Class<?> runtimeConfig = loadOrNull("org.glassfish.jersey.server.ResourceConfig$RuntimeConfig");

  /**
   * Never throws: any Exception from the constructor is logged and replaced by a NopReloader. A
   * ClassCastException also logs the container and configuration classes with their class loaders.
   */
  public static Jersey2Reloader createReloader(JrContainer container) {
    try {
      return new Jersey2Reloader(container);
    } catch(ClassCastException e) {
      log.warn("Jersey2Reloader creation failed with ClassCastException", e);
      logContainerClass(container);
    } catch(Exception e) {
      log.warn("Jersey2Reloader creation failed", e);
    }
    log.warnEcho("Jersey 2 reloading initialization failed. Reloading not enabled.");
    // The null container makes the superclass constructor skip the file monitor and the listener.
    return new NopReloader(null);
  }

  private static void logContainerClass(JrContainer container) {
    if(container != null) {
      Class<? extends JrContainer> containerClazz = container.getClass();
      log.info("Container class is {} from {}", containerClazz.getName(), MiscUtil.identityToString(containerClazz.getClassLoader()));
      if(container.getConfiguration() != null) {
        Class<? extends ResourceConfig> configurationClazz = container.getConfiguration().getClass();
        log.info("Configuration class is {} from {}", configurationClazz.getName(), MiscUtil.identityToString(configurationClazz.getClassLoader()));
      }
    }
  }

  private final JrContainer container;

  private final FileMonitorAdapter fileMonitor;

  /**
   * Gates how often forceReload can return true for root applications.
   */
  private final ReRunThrottler throttler = new ReRunThrottler();

  /**
   * Filled by the listener on whichever thread reloads a class, and drained on the request thread
   * by clearReloadedClasses.
   */
  private final Set<Class<?>> reloadedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());


  /**
   * Volatile because reinitialize replaces the whole set while the listener reads it. It starts
   * empty, so events that arrive before the first reinitialize are ignored.
   */
  private volatile Set<Class<?>> registeredClasses = Collections.emptySet();
  
  private volatile JrResourceConfig config;
  
  private volatile JaxRsAnnotationChecker pathChangeChecker;
  
  /**
   * Only records the class; whether to reload is decided at the next request.
   */
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(ClassEventListener.PRIORITY_DEFAULT) {
    @Override
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      // event type 1: class reloaded
      if (eventType == ClassEventListener.EVENT_RELOADED && registeredClasses.contains(klass)) {
        reloadedClasses.add(klass);
      }
    }
  };

  
  
  /**
   * The order matters: reinitialize must set config and registeredClasses before the listener
   * starts filtering on them.
   */
  public Jersey2Reloader(JrContainer container) {
    this.container = container;
    
    if (container != null) {
      fileMonitor = buildFileMonitor();
      
      reinitialize();
      
      ReloaderFactory.getInstance().addClassReloadListener(cel.weak);
      pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
    } else {
      fileMonitor = null;
    }
  }


  public void destroy() {
    ReloaderFactory.getInstance().removeClassLoadListener(cel.weak);
    fileMonitor.destroy();
    reloadedClasses.clear();
  }

  /**
   * Uses the directories from the context class loader's rebel sources. Only when that list is
   * null does it watch the container's real path for "/", and only if that path is a directory. An
   * empty list leaves nothing watched.
   */
  private FileMonitorAdapter buildFileMonitor() {
    Set<File> dirs = new HashSet<File>();

    List<RebelSource> clSources = RebelXmlUtil.getRebelSources(MiscUtil.getContextClassLoader());
    if (clSources != null) {
      for (RebelSource source : clSources) {
        dirs.add(source.getDir());
      }
    } else {
      String path = container.getRealPath("/");
      if (path != null) {
        File asFile = new File(path);
        if (asFile.isDirectory()) {
          dirs.add(asFile);
        }
      }
    }

    log.info("Watch list for {}: {}", this, dirs);

    FileMonitorAdapter fm = new FileMonitorAdapter();
    for (File dir : dirs) {
      fm.addRecursiveDir(dir);
    }
    return fm;
  }


  private void reinitialize() {
    // The cast fails with ClassCastException on an unexpected configuration type. A RuntimeConfig
    // is swapped for the application it wraps.
    config = unwrapRuntimeConfig((JrResourceConfig) container.getConfiguration());
    registeredClasses = WeakUtil.createWeakHashSet(collectClasses());
    pathChangeChecker = new JaxRsAnnotationChecker(registeredClasses);
  }

  private JrResourceConfig unwrapRuntimeConfig(JrResourceConfig config) {
    if(config.getClass() == runtimeConfig) {
      return (JrResourceConfig) config.getJrApplication();
    }
    return config;
  }
  
  /**
   * reinitialize follows jrReload so that config, the class snapshot and the checker match the
   * rebuilt container.
   */
  public void beforeRequest() {
    if (isReloadRequired()) {
      reloadConfiguration();
      reinitialize();
    }
  }

  private boolean isReloadRequired() {
    StopWatch sw = log.createStopWatch("Jersey2Reloader#isReloadRequired");
    try {
      // Dirty files or a forced check only start a scan; a reload still needs scanForChanges to
      // find a cause.
      if (forceReload() || fileMonitor.isDirty()) {
        return scanForChanges();
      }
      return false;
    } finally {
      sw.stop();
    }
  }

  private boolean forceReload() {
    // Applies only to root applications, and the throttler limits how often it returns true.
    return (config.getJrApplication() instanceof JrRootApplication) && !throttler.shouldThrottle();
  }


  private void reloadConfiguration() {
    log.infoEcho("Reloading Jersey 2 configuration");
    StopWatch sw = LoggerFactory.getLogger("Jersey2").createStopWatch("Jersey2Reloader#jrReload");
    try {
      // Exit runs in finally, so enter and exit stay paired even if jrReload throws.
      MonitorUtil.enter("JR_JERSEY2_RELOAD");
      container.jrReload();
    } finally {
      MonitorUtil.exit("JR_JERSEY2_RELOAD");
      sw.stop();
    }
  }

  
  /**
   * All four checks run with no early return, so every cause is logged and the reloaded set is
   * always drained. The config is refreshed only when its own class was reloaded.
   */
  private boolean scanForChanges() {
    log.info("Scanning for Jersey 2 configuration changes");
    boolean reloadRequired = false;
    
    Set<Class<?>> reloadedSet = clearReloadedClasses();
    // Reloaded classes do not count when the annotation checker says they can be skipped.
    if (!reloadedSet.isEmpty() && !pathChangeChecker.canBeSkipped(reloadedSet)) {
      log.info("Reload triggered by " + reloadedSet);
      reloadRequired = true;
    }

    Object app = config.getJrApplication();
    if (app instanceof JrRootApplication && ((JrRootApplication) app).jrHasResourceChanges()) {
      log.info("Reload triggered by " + MiscUtil.identityToString(app) + " application class");
      reloadRequired = true;
    }

    // Can match because collectClasses puts the config's class into registeredClasses, and
    // reloadedSet is limited to that set.
    if (reloadedSet.contains(config.getClass())) {
      log.info("Reload triggered by " + config.getClass() + " config class");
      config.refresh();
      reloadRequired = true;
    }

    // Only classes new since the snapshot count. For example, a rescan giving {A, B, C} against a
    // registered {A, B} leaves {C} and triggers a reload, while a removed class does not.
    Set<Class<?>> scanResult = new HashSet<Class<?>>(config.rescan());
    scanResult.removeAll(registeredClasses);
    if (!scanResult.isEmpty()) {
      log.info("Reload triggered by " + scanResult + " config rescan");
      reloadRequired = true;
    }
    
    return reloadRequired;
  }

  private Set<Class<?>> clearReloadedClasses() {
    // Checks the registered classes first, so reload events can reach reloadedClasses before the
    // drain.
    ReloaderUtil.checkAndReload(registeredClasses);
    
    Set<Class<?>> reloadedSet;
    // Copy and clear run under the synchronized set's own lock, which add also takes, so no event
    // lands between them. retainAll drops classes that the current snapshot no longer registers.
    synchronized(reloadedClasses) {
      reloadedSet = new HashSet<Class<?>>(reloadedClasses);
      reloadedClasses.clear();
      reloadedSet.retainAll(registeredClasses);
    }
    return reloadedSet;
  }
  
  /**
   * Gathers the application chain, declared classes, singleton classes and reflectively registered
   * classes, then passes them through getClassHierarchies.
   */
  private Set<Class<?>> collectClasses() {
    Set<Class<?>> collected = new HashSet<Class<?>>();
    
    addApplicationClass(collected, config);
    collected.addAll(config.getClasses());
    for (Object singleton : config.getSingletons()) {
      collected.add(singleton.getClass());
    }
    collected.addAll(getRegisteredClasses());
    
    return ClassReflectionUtil.getClassHierarchies(collected);
  }

  /**
   * Follows the chain of wrapped applications and stops when the wrapped object is null or the
   * same instance.
   */
  private void addApplicationClass(Set<Class<?>> collected, Object app) {
    collected.add(app.getClass());
    
    if (app instanceof JrResourceConfig) {
      Object wrapped = ((JrResourceConfig) app).getJrApplication();
      if (wrapped != null && wrapped != app) {
        addApplicationClass(collected, wrapped);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private Set<Class<?>> getRegisteredClasses() {
    try {
      // Invoked by name through reflection. Any failure gives an empty set, so the other sources
      // are still collected.
      return (Set<Class<?>>) ReflectionUtil.invoke(config, "getRegisteredClasses");
    } catch(Exception e) {
      log.warn("ApplicationHandlerHelper#getRegisteredClasses", e);
      return Collections.emptySet();
    }
  }
  
  /**
   * Returns null instead of failing when the class is not on the classpath.
   */
  private static Class<?> loadOrNull(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Inert reloader returned by createReloader; its null container means no monitor or listener is
   * ever created.
   */
  private static class NopReloader extends Jersey2Reloader {
    public NopReloader(JrContainer container) {
      super(container);
    }

    @Override
    public void destroy() {}

    @Override
    public void beforeRequest() {}
  }
}
