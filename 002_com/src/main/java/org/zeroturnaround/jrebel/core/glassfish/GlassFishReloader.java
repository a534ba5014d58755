package org.zeroturnaround.jrebel.core.glassfish;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.glassfish.JrReinitialize;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrEjbBundleDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrWebServicesApplication;

/**
 * One instance of this class controls a single instance of a deployed GlassFish
 * application.
 * <p>
 * For each application deployed, and for each thread performing the deploy
 * operation, there should be one reloader instance.
 * <p>
 * During a deploy the reloader instance is temporarily assigned to the current
 * thread, in order for integrations to determine what is currently deployed.
 * <p>
 * The reloader instance is unassigned to the thread after the deploy finishes.
 * See {@link #startDeploy} and {@link #endDeploy}
 */
public class GlassFishReloader implements RequestListener {
  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Read once, when the class is initialised.
   */
  public static final boolean TEST_HACKS = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /** If rebel.enable_test_hacks is set, this will be used to keep track of how many apps are currently being deployed */
  private volatile static int loadingCount = 0;
  /** If rebel.enable_test_hacks is set, this will be used to keep track of when the last deploy ended */
  private volatile static long lastDeployEndTime = 0;

  /**
   * Keys are held weakly and compared by identity, so an entry goes away once its application is
   * collected.
   */
  private static final Map<JrApplication, GlassFishReloader> reloaders = Collections.synchronizedMap(new WeakIdentityHashMap<JrApplication, GlassFishReloader>());

  private final RequestListener requestListener;

  /** Current application associated with this instance */
  private volatile JrApplication app;

  /**
   * Note about synchronization: the lists below are not synchronized.
   */
  private final List<JrEjbApplication> ejbApps = new ArrayList<JrEjbApplication>();
  private final List<JrWebModule> webModules = new ArrayList<JrWebModule>();
  private final List<JrReinitialize> weldEjbs = new ArrayList<JrReinitialize>();
  private final List<JrWebServicesApplication> wsApp = new ArrayList<JrWebServicesApplication>();
  private final List<JrDeploymentContext> deploymentContexts = new ArrayList<JrDeploymentContext>();

  private volatile boolean failed = false;

  private final List<DirWatcher> watchersList = Collections.synchronizedList(new ArrayList<DirWatcher>());
  private final Set<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());
  private volatile Watcher watcher;

  private volatile boolean hasChangedClass;

  private final Set<String> changedEjbClassNames = new HashSet<String>();

  private volatile boolean redirected;

  private final Exception creationTrace;

  private volatile boolean shouldRefreshEjbContainers;

  private final Set<String> addedOrChangedPathsBackup = new HashSet<String>();

  private final RequestListenerAdapter rlStage2 = new RequestListenerAdapter(-10) {
    public boolean rawRequest(Object context, Object request, Object response) {
      // The flag is cleared before the refresh, so one reload causes at most one container
      // refresh.
      if (shouldRefreshEjbContainers) {
        shouldRefreshEjbContainers = false;
        log.info("Refresh EJB containers");
        refreshEjbContainers();
      }

      return false;
    };
  };

  private static final String LOAD_DEPLOYER_MONITOR = "GLASSFISH_LOAD_DEPLOYER_MONTIOR";
  private static final String NOT_RELOADABLE_MONITOR = "GLASSFISH_NOT_RELOADABLE_MONITOR";

  /**
   * Private constructor, instances should be acquired using
   * {@link GlassFishReloader#create(JrApplication)}
   * 
   * @param app
   *          the {@link JrApplication} to associate this reloader with
   */
  private GlassFishReloader(JrApplication app) {
    // Captured only so that endDeploy can show where an app-less reloader was created.
    creationTrace = new Exception();
    this.app = app;
    // Listeners are registered through weak wrappers, so the request registry does not keep this
    // reloader alive.
    requestListener = WeakUtil.weak(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(rlStage2.weak);
  }

  /**
   * Used when a deploy is started. If there already is a reloader associated
   * with the app, that will be used. If not, a new one will be created.
   * Either way, the reloader is placed on a thread local stack, to be used by
   * the deploy action.
   * <p>
   * Reloaders on this stack can be used by functions like
   * {@link #currentReloader}
   * <p>
   * Remember to always end with {@link #endDeploy}
   */
  public static void startDeploy(JrApplication app) {
    if (TEST_HACKS)
      synchronized (reloaders) {
        // The increment runs under the map's lock because ++ on a volatile field is not atomic.
        loadingCount++;
      }

    GlassFishReloader reloader = GlassFishReloader.getReloader(app);

    // A reloader created here is not put in the map; create() can adopt it later only while its
    // app is null.
    if (reloader == null) {
      reloader = new GlassFishReloader(app);
    }
    GlassFishReloader.enterReloader(reloader);
  }

  /**
   * Releases the current reloader, and marks it failed if the failed argument
   * was specified.
   * <p>
   * Must be called to match each {@link #startDeploy} call.
   * 
   * @param failed
   *          marks the release reloader as failed, possibly used by
   *          integrations to avoid acting on broken deploys.
   */
  public static void endDeploy(boolean failed) {
    // This needs a matching startDeploy on the same thread; otherwise there is no current reloader
    // to mark.
    GlassFishReloader reloader = GlassFishReloader.currentReloader();

    GlassFishReloader.exitReloader();

    reloader.failed = failed;
    if (failed) {
      log.info("Mark reloader '{}' as failed.", reloader);
    }

    // A successful deploy whose reloader still has no app means create() never adopted it.
    if (!failed && reloader.app == null) {
      log.warn("Deploy finished, but no app was provided for reloader " + reloader
          + ", Creation stacktrace: ", reloader.creationTrace);
      log.warn("current stacktrace: ", new Exception());
    }

    if (TEST_HACKS)
      synchronized (reloaders) {
        loadingCount--;
        lastDeployEndTime = System.currentTimeMillis();
      }
  }

  /**
   * Association between {@link JrApplication} and {@link GlassFishReloader}.
   * <p>
   * Returns the reloader associated with the app, creating one if needed.
   */
  public static GlassFishReloader create(JrApplication app) {
    GlassFishReloader reloader = getReloader(app);

    // Inside a not-reloadable section, only the existing mapping is returned, possibly null, and
    // nothing is created.
    if (GlassFishReloader.isNotReloadable()) {
      return reloader;
    }

    if (reloader == null && isInLoadDeployer()) {
      reloader = currentReloader();
      // The thread's deploy reloader is adopted only if it has no app yet, so one reloader never
      // serves two apps.
      if (reloader != null && reloader.app != null && reloader.app != app) {
        reloader = null;
      }
      if (reloader != null) {
        reloader.app = app;
        reloaders.put(app, reloader);
      }
    }

    if (reloader == null) {
      reloader = new GlassFishReloader(app);
      reloaders.put(app, reloader);
    }

    return reloader;
  }

  public static void destroy(JrApplication app) {
    GlassFishReloader reloader = reloaders.remove(app);

    if (reloader != null) {
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.requestListener);
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.rlStage2.weak);
    }
  }

  /** Get the associated reloader for the given {@link JrApplication} */
  public static GlassFishReloader getReloader(JrApplication app) {
    return reloaders.get(app);
  }

  /**
   * Register {@link JrEjbApplication} instance with the given
   * {@link GlassFishReloader}, to be refreshed on next changed request
   */
  public static void registerEjb(JrApplication app, JrEjbApplication ejbApp) {
    // This is reported on every call, but VersionStats records it only when the value changes.
    new VersionStats("ejb", new ConstantFrameworkVersion("true")).report();

    GlassFishReloader reloader = GlassFishReloader.getReloader(app);
    // Registrations for an app without a reloader are silently dropped, here and in the methods
    // below.
    if (reloader != null) {
      reloader.ejbApps.add(ejbApp);
    }
  }

  public static void registerWeb(JrApplication app, JrWebModule webModule) {
    GlassFishReloader reloader = GlassFishReloader.getReloader(app);
    if (reloader != null) {
      reloader.webModules.add(webModule);
    }
  }

  public static void registerWsApp(JrApplication app, JrWebServicesApplication wsApp) {
    GlassFishReloader reloader = GlassFishReloader.getReloader(app);
    if (reloader != null) {
      reloader.wsApp.add(wsApp);
    }
  }

  public static void registerWeldEjb(JrApplication app, final JrEjbBundleDescriptor ejbBundle,
      final Set<Object> ejbs) {
    GlassFishReloader reloader = GlassFishReloader.getReloader(app);
    if (reloader != null) {
      reloader.weldEjbs.add(new JrReinitialize() {
        public void jrReinitialize() {
          // The set passed in is refilled in place, so code holding that set sees the current
          // EJBs.
          ejbs.clear();
          ejbs.addAll(ejbBundle.getEjbs());
        }
      });
    }
  }

  public static void registerDeploymentContext(JrApplication app, JrDeploymentContext dc) {
    GlassFishReloader reloader = GlassFishReloader.getReloader(app);
    if (reloader != null) {
      reloader.deploymentContexts.add(dc);
    }
    // This uses the thread-local field, not the method of the same name. The context is cleaned up
    // when this thread's stack empties, whether or not a reloader exists.
    GlassFishReloader.currentReloader.get().usedDeploymentContexts.add(dc);
  }

  public static void enterLoadDeployer() {
    MonitorUtil.enter(LOAD_DEPLOYER_MONITOR);
  }

  public static void enterNotReloadable() {
    MonitorUtil.enter(NOT_RELOADABLE_MONITOR);
  }

  public static void exitLoadDeployer() {
    MonitorUtil.exit(LOAD_DEPLOYER_MONITOR);
  }

  public static void exitNotReloadable() {
    MonitorUtil.exit(NOT_RELOADABLE_MONITOR);
  }

  private static boolean isNotReloadable() {
    return MonitorUtil.isActive(NOT_RELOADABLE_MONITOR);
  }

  private static boolean isInLoadDeployer() {
    return MonitorUtil.isActive(LOAD_DEPLOYER_MONITOR);
  }

  /**
   * Stack implementation functioning as a Map, with this thread as key, and the
   * stack as value.
   */
  private static final ThreadLocal<GfStack> currentReloader = new ThreadLocal<GfStack>() {
    protected GfStack initialValue() {
      return new GfStack();
    };
  };

  private static class GfStack extends Stack<GlassFishReloader> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns null on an empty stack instead of throwing EmptyStackException.
     */
    public synchronized GlassFishReloader peek() {
      if (isEmpty())
        return null;
      return super.peek();
    }

    /** Deployment contexts used during the current stacks lifetime */
    final Set<JrDeploymentContext> usedDeploymentContexts = new HashSet<JrDeploymentContext>();
  }

  /**
   * Enters the reloader on a thread local stack, to be fetched by
   * {@link #currentReloader}
   * <p>
   * This is invoked by {@link #startDeploy}, {@link #reload} and
   * {@link #refreshEjbContainers}
   */
  private static void enterReloader(GlassFishReloader reloader) {
    currentReloader.get().push(reloader);
  }

  /**
   * See {@link #enterReloader(GlassFishReloader)}
   */
  private static void exitReloader() {
    GfStack stack = currentReloader.get();
    // Stack.pop throws EmptyStackException when there was no matching enter.
    stack.pop();
    // Cleanup runs only when the outermost entry exits, so nested entries from reload or
    // refreshEjbContainers defer it.
    if (stack.isEmpty()) {
      for (JrDeploymentContext c : stack.usedDeploymentContexts) {
        c.jrCleanup();
      }
      stack.usedDeploymentContexts.clear();
    }
  }

  /** Returns the last {@link GlassFishReloader} pushed to the stack */
  private static GlassFishReloader currentReloader() {
    return currentReloader.get().peek();
  }

  /**
   * Ensures that we have a {@link Watcher} watching the given directory
   */
  public static void scannedFile(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return;
    }

    GlassFishReloader reloader = currentReloader();
    if (reloader == null) {
      return;
    }

    // Set.add returns false for a directory already present, so each directory gets only one
    // watcher.
    if (!reloader.monitoredDirs.add(dir)) {
      /* Already monitored */
      return;
    }

    DirWatcher dirWatcher = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    reloader.addDirWatcher(dirWatcher);
  }

  private void addDirWatcher(DirWatcher dirWatcher) {
    // The combined watcher is rebuilt under the list lock and published through the volatile
    // field, so it always covers every added directory.
    synchronized (watchersList) {
      watchersList.add(dirWatcher);
      watcher = MultiWatcher.make(watchersList);
    }
    log.info("Add watcher for '{}' '{}'", this, dirWatcher);
  }

  private static final String RELOAD_KEY = "GLASSFISH_RELOAD_KEY-" + MiscUtil.identityToString(GlassFishReloader.class);

  private static void enterReloading() {
    MonitorUtil.enter(RELOAD_KEY);
  }

  private static void exitReloading() {
    MonitorUtil.exit(RELOAD_KEY);
  }

  /**
   * @return true if a reload has started. Note that this doesnt ensure that
   *         it've finished yet, or if it succeeded or not
   */
  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  public static boolean isWeldReloading() {
    return MonitorUtil.isActive("weld-beforeRequest");
  }

  /**
   * Called when an EJB-class has been changed.
   * <p>
   * Ensures that the reloader will refresh on the next request.
   * 
   * @param klass
   *          the {@link Class} that changed
   */
  public static void ejbClassChanged(JrApplication app, Class<?> klass) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      log.info("ejb class changed '{}' in reloader '{}'", klass, reloader);
      reloader.hasChangedClass = true;
      reloader.changedEjbClassNames.add(klass.getName());
    }
  }

  /**
   * @param className
   *          name of the class to check
   * @return true if the given class is part of the most recent reload
   *         performed.
   */
  public static boolean isChangeEjbClassName(String className) {
    GlassFishReloader reloader = currentReloader();
    return reloader != null && reloader.changedEjbClassNames.contains(className);
  }

  /** Evaluates if this reloader is ready to be refreshed on the next request */
  private Set<String> shouldReload() {
    // Skip the reload while the app is still unassigned or after a failed deploy.
    if (app == null || failed) {
      if (app == null && !failed) {
        log.trace("app = null for {}, skip reload, probably still initializing.", this);
      }
      return null;
    }

    // A null result means no reload; an empty set means the reload was triggered only by class
    // changes.
    Set<String> watcherChange = watcher != null ? watcher.getAddedOrChangedPaths() : Collections
        .<String> emptySet();

    if (hasChangedClass || watcherChange.size() > 0) {
      log.info("initiating reload because hasChangedClass: {}, watcherChange: {}",
          new Object[] { hasChangedClass, watcherChange });
      hasChangedClass = false;
      return watcherChange;
    } else {
      return null;
    }
  }

  /**
   * Perform the reload of resources upon this reloaders {@link JrApplication}
   * 
   * @param addedOrChangedPaths
   *          paths changed since the last reload
   * @return true if further redirect required
   */
  private boolean reload(Set<String> addedOrChangedPaths) {
    log.info("Reload '{}' '{}'", this, app);

    // mark reloading in progress
    enterReloading();
    // make this reloader the current one during the refresh
    enterReloader(this);


    StopWatch sw = log.createStopWatch("GlassFish#refresh");
    try {
      // Kept for the deferred container refresh, which consumes and clears this backup.
      addedOrChangedPathsBackup.addAll(addedOrChangedPaths);
      ArchiveUtil.setChangedPaths(addedOrChangedPaths);

      // Deployment contexts are marked dirty before the app refreshes.
      refreshDeploymentContexts();

      app.jrRefresh();
      refreshEjb();
      // The container refresh is deferred to the stage-2 listener instead of running inside this
      // reload.
      shouldRefreshEjbContainers = true;
      refreshWeldEjb();
      refreshWSApps();

      // Web modules go last because their result decides whether the request is redirected.
      return refreshWeb();
    } finally {
      // The finally block undoes the entries in reverse order, even when a refresh throws.
      ArchiveUtil.setChangedPaths(null);
      sw.stop();
      exitReloader();
      exitReloading();
    }
  }

  private void refreshDeploymentContexts() {
    for (JrDeploymentContext dc : deploymentContexts) {
      dc.jrDirty();
    }
  }

  private void refreshEjb() {
    StopWatch sw = log.createStopWatch("refreshEjb");
    try {
      for (JrEjbApplication ejbApp : ejbApps) {
        ejbApp.jrReinitialize();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private void refreshEjbContainers() {
    enterReloading();
    enterReloader(this);

    StopWatch sw = log.createStopWatch("GlassFish#refreshEjbContainers");

    try {
      ArchiveUtil.setChangedPaths(new HashSet<String>(addedOrChangedPathsBackup));
      addedOrChangedPathsBackup.clear();
      for (JrEjbApplication ejbApp : ejbApps) {
        log.trace("refreshEjbContainers: ejbApps = {}", ejbApp);
        ejbApp.jrReinitializeContainers();
      }
    } finally {
      // Changed class names are kept until the containers have been refreshed, so
      // isChangeEjbClassName answers true during both stages.
      changedEjbClassNames.clear();
      ArchiveUtil.setChangedPaths(null);
      sw.stop();
      exitReloader();
      exitReloading();
    }
  }

  private boolean refreshWeb() {
    boolean result = false;

    StopWatch sw = log.createStopWatch("refreshWeb");

    try {
      for (JrWebModule webModule : webModules) {
        // The non-short-circuit |= makes every module reinitialise, and any single true asks for a
        // redirect.
        result |= webModule.jrReinitialize();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }

    return result;
  }


  private void reinjectWeb() {
    // This marks reloading but, unlike reload, does not make this the current reloader.
    enterReloading();
    StopWatch sw = log.createStopWatch("reinjectWeb");

    try {
      for (JrWebModule webModule : webModules) {
        webModule.jrReinject();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
      exitReloading();
    }
  }

  private void refreshWeldEjb() {
    for (JrReinitialize weldEjb : weldEjbs) {
      weldEjb.jrReinitialize();
    }
  }

  private void refreshWSApps() {
    for (JrWebServicesApplication app : wsApp) {
      app.jrReinitialize();
    }
  }


  /**
   * Threads whose request triggered a reload. They are held weakly by identity so that finished
   * threads do not stay in the set.
   */
  private final Collection<Thread> isReloadTrigger = Collections
      .synchronizedCollection(WeakUtil.<Thread> createWeakIdentityHashSet());

  // ---------------------------------------------
  // ------------- Request Listener --------------
  // ---------------------------------------------

  /** {@inheritDoc} */
  @Override
  public synchronized boolean rawRequest(Object context, Object request, Object response) {
    // With test hacks on, requests get a 503 while any deploy is running and for 5000 ms after the
    // last one ended. Returning true marks the request as handled.
    if (TEST_HACKS && (loadingCount != 0 || System.currentTimeMillis() - lastDeployEndTime < 5000l)) {
      try {
        log.info("Avoid toucing the applications, currently deploying {}, last deploy ended {}ms ago", loadingCount,
                 (System.currentTimeMillis() - lastDeployEndTime));
        RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
        resp.setStatus(503);
        resp.getWriter().println("wait, we are deploying new apps, please wait...");
        resp.getWriter().close();
      } catch (IOException e) {
        log.error(e);
      }

      return true;
    }

    Set<String> watcherChange = shouldReload();
    if (watcherChange == null) { return false; }

    // The thread is marked before reloading so that beforeRequest on this same thread reinjects
    // the web modules.
    isReloadTrigger.add(Thread.currentThread());

    boolean redirect = reload(watcherChange);

    if (redirect && request instanceof RebelHttpServletRequest) {
      try {
        RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
        RebelHttpServletRequest req = (RebelHttpServletRequest) request;

        // redirect back to the same request URI, keeping the query string if any
        String query = req.getQueryString();
        // For example, URI /app/page with query a=1 redirects to /app/page?a=1; without a query,
        // only the URI is used.
        String url = resp.encodeRedirectURL(query != null ? req.getRequestURI() + "?" + query : req.getRequestURI());
        log.trace("We might have new servlets redirect to {}", url);
        resp.sendRedirect(url);
        // This flag belongs to the instance, not the thread, so the next beforeRequest on any
        // thread reinjects and clears it.
        redirected = true;
        return true;
      } catch (IOException e) {
        log.info("Redirect failed: " + e.getMessage(), e);
        // On a failed redirect the request proceeds unhandled.
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public void beforeRequest() {
    if (redirected || isReloadTrigger.contains(Thread.currentThread())) {
      redirected = false;
      reinjectWeb();
    }
  }

  @Override
  public void requestFinally() {
    // Clears the trigger mark so later requests on a reused thread do not reinject.
    isReloadTrigger.remove(Thread.currentThread());
  }

  @Override
  public int priority() {
    return 0;
  }
}
