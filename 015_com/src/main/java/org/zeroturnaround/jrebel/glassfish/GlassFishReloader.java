/*
 * Keeps one reloader per deployed GlassFish application and, on each incoming request, decides
 * from watched class directories and reported EJB class changes whether to refresh that
 * application. Deployment code registers the application's EJB applications, web modules,
 * web-service applications, Weld EJB sets and deployment contexts with the reloader found in the
 * static registry. A per-thread stack marks which reloader is current during a deploy or reload,
 * so directory scans and changed-class lookups attach to it. A reload marks deployment contexts
 * dirty, refreshes the app, then reinitializes EJBs, Weld EJB sets, web services and web modules.
 * EJB containers are reinitialized later by a second listener, and the triggering request may be
 * redirected so new servlets are served.
 */
package org.zeroturnaround.jrebel.glassfish;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import org.zeroturnaround.jrebel.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.glassfish.deployment.JrEjbBundleDescriptor;
import org.zeroturnaround.jrebel.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.glassfish.util.ArchiveUtil;
import org.zeroturnaround.jrebel.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.glassfish.ws.JrWebServicesApplication;

/**
 * Maps every deployed app to a reloader.
 */
public class GlassFishReloader implements RequestListener {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Minimum gap between full checks when the watcher reports nothing; it is compared against
   * System.currentTimeMillis, so it is in milliseconds.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Registry from application to its reloader, wrapped so each call is synchronized; create,
   * destroy, getReloader and every register method go through it.
   */
  private static final Map<JrApplication, GlassFishReloader> reloaders = Collections.synchronizedMap(new WeakIdentityHashMap<JrApplication, GlassFishReloader>());

  // WeakRequestListener
  private final RequestListener requestListener;

  /**
   * Stays null until create assigns an application; shouldReload skips all reloads while it is
   * null.
   */
  private volatile JrApplication app;

  /**
   * The registered parts below are filled by the static register methods and walked in order by
   * reload.
   */
  private final List<JrEjbApplication> ejbApps = new ArrayList<JrEjbApplication>();

  private final List<JrWebModule> webModules = new ArrayList<JrWebModule>();

  private final List<JrReinitialize> weldEjbs = new ArrayList<JrReinitialize>();
  
  private final List<JrWebServicesApplication> wsApp = new ArrayList<JrWebServicesApplication>();
  
  private final List<JrDeploymentContext> deploymentContexts = new ArrayList<JrDeploymentContext>();

  /**
   * Set by endDeploy; a reloader marked failed never reloads again.
   */
  private volatile boolean failed = false;

  /**
   * Appended to under its own lock in addDirWatcher, so the combined watcher is always rebuilt
   * from the full list.
   */
  private final List<DirWatcher> watchersList = Collections.synchronizedList(new ArrayList<DirWatcher>());

  /**
   * Stops the same directory from getting a second watcher in scannedFile.
   */
  private final Set<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());

  /**
   * Null until the first directory is scanned, in which case shouldReload treats the change set as
   * empty.
   */
  private volatile Watcher watcher;

  private volatile long lastCheck;

  /**
   * Set by ejbClassChanged and cleared once shouldReload decides to reload, so one change triggers
   * one reload.
   */
  private volatile boolean hasChangedClass;

  /**
   * Read through isChangeEjbClassName while rescanning, and cleared only after the EJB containers
   * have been reinitialized.
   */
  private final Set<String> changedEjbClassNames = new HashSet<String>();

  /**
   * Set after a redirect, so that the follow-up request reinjects the web modules in
   * beforeRequest.
   */
  private volatile boolean redirected;

  /**
   * Captured at construction and logged only when a deploy succeeds without any app attached.
   */
  private final Exception creationTrace;

  /**
   * Raised by reload and consumed by rlStage2 on a later request, splitting container refresh from
   * the main reload.
   */
  private volatile boolean shouldRefreshEjbContainers;

  /**
   * Accumulates the changed paths of a reload until refreshEjbContainers replays and clears them.
   */
  private final Set<String> addedOrChangedPathsBackup = new HashSet<String>();

  /**
   * Registered with priority -10, unlike the reloader's own 0, and always returns false so it
   * never takes over the request.
   */
  private final RequestListenerAdapter rlStage2 = new RequestListenerAdapter(-10) {

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      // The flag is cleared before refreshing, so a failing refresh is not retried on each
      // request.
      if (shouldRefreshEjbContainers) {
        shouldRefreshEjbContainers = false;
        log.info("Refresh EJB containers");
        refreshEjbContainers();
      }
      return false;
    }

  };

  /**
   * The weak wrapper is kept in a field so destroy can remove exactly the listener instance that
   * was added.
   */
  private GlassFishReloader(final JrApplication app) {
    creationTrace = new Exception();
    this.app = app;
    this.requestListener = WeakUtil.weak(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(rlStage2.weak);
  }

  /**
   * Makes the reloader of the app, or a new one, the current reloader for the deployment.
   */
  public static void startDeploy(final JrApplication app) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader == null) {
      reloader = new GlassFishReloader(app);
    }
    // Pushes onto this thread's stack so scannedFile attaches directories to this reloader;
    // endDeploy must follow on the same thread to pop it.
    enterReloader(reloader);
  }

  /**
   * Must follow startDeploy on the same thread, since it reads and then pops the top of that
   * thread's stack.
   */
  public static void endDeploy(final boolean failed) {
    final GlassFishReloader reloader = currentReloader();
    reloader.failed = failed;
    if (failed) {
      log.info("Mark reloader '{}' as failed.", reloader);
    }
    exitReloader();
    // A successful deploy should have attached an app through create; both stack traces are logged
    // to show where the reloader was made and where the deploy ended.
    if (!failed && reloader.app == null) {
      log.warn("Deploy finished, but no app was provided for reloader " + reloader + ", Creation stacktrace: ", reloader.creationTrace);
      log.warn("current stacktrace: ", new Exception());
    }
  }

  /**
   * Returns the registered reloader if any; while the not-reloadable monitor is active it never
   * creates one and may return null. Inside the load deployer, the current reloader is reused when
   * its app is null or is this app (then registered for it); otherwise a fresh reloader is made
   * and registered.
   */
  public static GlassFishReloader create(JrApplication app) {
    GlassFishReloader reloader = getReloader(app);
    if (isNotReloadable()) {
      return reloader;
    }
    if (reloader == null && isInLoadDeployer()) {
      // reuse the reloader of the running deployment if it has no app yet or already owns this app
      reloader = currentReloader();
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

  /**
   * Unregisters both request listeners so a destroyed application is no longer checked on
   * requests.
   */
  public static void destroy(JrApplication app) {
    final GlassFishReloader reloader = reloaders.remove(app);
    if (reloader != null) {
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.requestListener);
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.rlStage2.weak);
    }
  }

  public static GlassFishReloader getReloader(JrApplication app) {
    return reloaders.get(app);
  }

  /**
   * Reports EJB usage on every call, but the EJB application is recorded only when the app already
   * has a reloader.
   */
  public static void registerEjb(final JrApplication app, final JrEjbApplication ejbApp) {
    new VersionStats("ejb", new ConstantFrameworkVersion("true")).report();

    final GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.ejbApps.add(ejbApp);
    }
  }

  public static void registerWeb(final JrApplication app, final JrWebModule webModule) {
    final GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.webModules.add(webModule);
    }
  }
  
  public static void registerWsApp(final JrApplication app, final JrWebServicesApplication wsApp) {
    final GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.wsApp.add(wsApp);
    }
  }

  /**
   * The given set is refilled in place on each reload, so every holder of that set sees the
   * bundle's current EJBs.
   */
  public static void registerWeldEjb(final JrApplication app, final JrEjbBundleDescriptor ejbBundle, final Set<Object> ejbs) {
    final GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      // refills the given ejbs collection from the bundle on reload
      reloader.weldEjbs.add(new JrReinitialize() {

        @Override
        public void jrReinitialize() {
          ejbs.clear();
          ejbs.addAll(ejbBundle.getEjbs());
        }

      });
    }
  }

  public static void registerDeploymentContext(final JrApplication app, final JrDeploymentContext dc) {
    final GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.deploymentContexts.add(dc);
    }
  }

  /**
   * Monitor keys for MonitorUtil; each enter call needs a matching exit for the isActive checks
   * below to stay accurate.
   */
  private static final String LOAD_DEPLOYER_MONITOR = "GLASSFISH_LOAD_DEPLOYER_MONTIOR";
  private static final String NOT_RELOADABLE_MONITOR = "GLASSFISH_NOT_RELOADABLE_MONITOR";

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
   * Per-thread stack of active reloaders, pushed by startDeploy, reload and refreshEjbContainers
   * and popped in the same order.
   */
  private static final ThreadLocal<Stack<GlassFishReloader>> currentReloader = new ThreadLocal<Stack<GlassFishReloader>>() {

    @Override
    protected Stack<GlassFishReloader> initialValue() {
      return new GfStack();
    }

  };

  /**
   * peek returns null on an empty stack instead of throwing EmptyStackException, so callers can
   * test for "no current reloader".
   */
  private static class GfStack extends Stack<GlassFishReloader> {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized GlassFishReloader peek() {
      if (isEmpty()) {
        return null;
      }
      return super.peek();
    }
  }

  private static void enterReloader(final GlassFishReloader reloader) {
    currentReloader.get().push(reloader);
  }

  private static void exitReloader() {
    currentReloader.get().pop();
  }

  private static GlassFishReloader currentReloader() {
    return currentReloader.get().peek();
  }

  /**
   * Only directories seen during a deploy or reload on this thread are watched, and each only once
   * per reloader.
   */
  public static void scannedFile(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return;
    }
    GlassFishReloader reloader = currentReloader();
    if (reloader == null) {
      return;
    }
    if (!reloader.monitoredDirs.add(dir)) {
      return;
    }
    DirWatcher dw = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    reloader.addDirWatcher(dw);
  }

  /**
   * The multi-watcher is rebuilt from the whole list each time, so the watcher field always covers
   * every directory added so far.
   */
  private void addDirWatcher(DirWatcher dw) {
    synchronized (watchersList) {
      watchersList.add(dw);
      watcher = MultiWatcher.make(watchersList);
    }
    log.info("Add watcher for '{}' '{}'", this, dw);
  }

  /**
   * Includes the identity of this class, so each loaded copy of the class uses its own reloading
   * monitor.
   */
  private static final String RELOAD_KEY = "GLASSFISH_RELOAD_KEY-" + MiscUtil.identityToString(GlassFishReloader.class);

  private static void enterReloading() {
    MonitorUtil.enter(RELOAD_KEY);
  }

  private static void exitReloading() {
    MonitorUtil.exit(RELOAD_KEY);
  }

  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  public static boolean isWeldReloading() {
    return MonitorUtil.isActive("weld-beforeRequest");
  }

  public static void ejbClassChanged(JrApplication app, Class<?> klass) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      log.info("ejb class changed '{}' in reloader '{}'", klass, reloader);
      reloader.hasChangedClass = true;
      reloader.changedEjbClassNames.add(klass.getName());
    }
  }

  /**
   * Uses the current reloader, so it can only return true during a deploy or reload running on
   * this thread.
   */
  public static boolean isChangeEjbClassName(String className) {
    GlassFishReloader reloader = currentReloader();
    return reloader != null && reloader.changedEjbClassNames.contains(className);
  }

  /**
   * Returns the changed paths if a reload is needed, otherwise null.
   */
  private Set<String> shouldReload() {
    if (app == null || failed) {
      if (app == null && !failed) {
        log.trace("app = null for {}, skip reload, probably still initializing.", this);
      }
      return null;
    }
    // With CHECK_INTERVAL 2000 and lastCheck 10000, a request at 11000 with no watcher change
    // returns null, while one at 12500 goes on to a full check.
    final Set<String> watcherChange = watcher != null ? watcher.getAddedOrChangedPaths() : Collections.<String> emptySet();
    if (watcherChange.size() == 0 && lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return null;
    }
    lastCheck = System.currentTimeMillis();
    // The app is asked to bring its classes up to date before hasChangedClass is read.
    app.jrEnsureAllClassesReloaded(ejbApps);
    if (!hasChangedClass && watcherChange.size() <= 0) {
      return null;
    }
    log.info("initiating reload because hasChangedClass: {}, watcherChange: {}", new Object[] { Boolean.valueOf(hasChangedClass), watcherChange });
    hasChangedClass = false;
    return watcherChange;
  }

  /**
   * Returns whether any web module asks for a redirect; the finally clears the changed paths and
   * pops the stack and the monitor even when a step throws.
   */
  private boolean reload(Set<String> addedOrChangedPaths) {
    log.info("Reload '{}' '{}'", this, app);
    enterReloading();
    enterReloader(this);
    StopWatch sw = log.createStopWatch("GlassFish#refresh");
    try {
      // Kept so that refreshEjbContainers, running on a later request, sees the same changed
      // paths.
      addedOrChangedPathsBackup.addAll(addedOrChangedPaths);
      ArchiveUtil.setChangedPaths(addedOrChangedPaths);
      refreshDeploymentContexts();
      app.jrRefresh();
      refreshEjb();
      shouldRefreshEjbContainers = true; // containers are refreshed by rlStage2
      refreshWeldEjb();
      refreshWSApps();
      return refreshWeb();
    } finally {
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

  /**
   * Replays the backed-up changed paths under the reloading monitor with this reloader current,
   * then reinitializes each EJB application's containers.
   */
  private void refreshEjbContainers() {
    enterReloading();
    enterReloader(this);
    StopWatch sw = log.createStopWatch("GlassFish#refreshEjbContainers");
    try {
      // A copy is handed out before the backup is cleared, so the clear cannot empty the set that
      // ArchiveUtil is holding.
      ArchiveUtil.setChangedPaths(new HashSet<String>(addedOrChangedPathsBackup));
      addedOrChangedPathsBackup.clear();
      for (JrEjbApplication ejbApp : ejbApps) {
        log.trace("refreshEjbContainers: ejbApps = {}", ejbApp);
        ejbApp.jrReinitializeContainers();
      }
    } finally {
      // Cleared even when reinitializing fails, so old names do not mark classes as changed on
      // later scans.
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
        // Uses |= rather than ||, so every module is reinitialized even after one has already
        // returned true.
        result |= webModule.jrReinitialize();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
    return result;
  }

  /**
   * Runs under the reloading monitor but without pushing this reloader onto the stack.
   */
  private void reinjectWeb() {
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
   * Marks the thread that ran the reload, so its own beforeRequest reinjects the web modules;
   * requestFinally clears it.
   */
  private final ThreadLocal<Boolean> isReloadTrigger = new ThreadLocal<Boolean>();

  @Override
  public synchronized boolean rawRequest(Object context, Object request, final Object response) {
    Set<String> watcherChange = shouldReload();
    if (watcherChange == null) {
      return false;
    }
    isReloadTrigger.set(Boolean.TRUE);
    // redirect the request when the web modules may have new servlets
    boolean redirect = reload(watcherChange);
    // The redirect needs the request to be a RebelHttpServletRequest, and the response is then
    // cast to the matching response type.
    if (redirect && request instanceof RebelHttpServletRequest) {
      try {
        RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
        RebelHttpServletRequest req = (RebelHttpServletRequest) request;
        String query = req.getQueryString();
        // For URI "/app/page" and query "a=1" the target is "/app/page?a=1"; without a query only
        // the URI is kept.
        final String url = resp.encodeRedirectURL(query != null ? req.getRequestURI() + "?" + query : req.getRequestURI());
        log.trace("We might have new servlets redirect to {}", url);
        resp.sendRedirect(url);
        redirected = true;
        return true;
      } catch (IOException e) {
        // On failure the method falls through and returns false, so the request is processed as
        // usual.
        log.info("Redirect failed: " + e.getMessage(), e);
      }
    }
    return false;
  }

  @Override
  public void beforeRequest() {
    // Reinjects after a redirect on any thread, or on the thread that ran the reload.
    if (redirected || isReloadTrigger.get() != null) {
      redirected = false;
      reinjectWeb();
    }
  }

  @Override
  public void requestFinally() {
    isReloadTrigger.set(null);
  }

  @Override
  public int priority() {
    return 0;
  }
}
