/*
 * Keeps one reloader per deployed GlassFish application that checks on incoming requests whether
 * watched class directories or EJB classes changed and, if so, refreshes the application's
 * deployment contexts, EJB, Weld, web service and web parts. During deployment a per-thread stack
 * holds the reloader being deployed, so create, scannedFile and registerDeploymentContext can
 * attach to it; startDeploy must be paired with endDeploy on the same thread. Each directory
 * reported by scannedFile becomes a watcher merged into one combined watcher, which shouldReload
 * polls. Reloading runs in rawRequest, a second listener refreshes EJB containers on a later
 * request, and beforeRequest reinjects web modules after a reload or redirect.
 */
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
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrEjbBundleDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrWebServicesApplication;

/**
 * Main class for handling reloading on GlassFish
 */
public class GlassFishReloader implements RequestListener {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Enables test-only behaviour: while applications are being deployed, requests are answered with 503.
   */
  public static final boolean TEST_HACKS = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * How many application is loading now
   */
  private static volatile int loadingCount = 0;

  /**
   * Maps each application to its reloader; the synchronized map is also the lock that guards
   * loadingCount.
   */
  private static final Map<JrApplication, GlassFishReloader> reloaders = Collections.synchronizedMap(new WeakIdentityHashMap<JrApplication, GlassFishReloader>());

  /**
   * Reuses the reloader already mapped to app or builds one without storing it in the map, then
   * pushes it on this thread's stack so calls made during the deployment find it as the current
   * reloader.
   */
  public static void startDeploy(JrApplication app) {

    if (TEST_HACKS) {
      synchronized (reloaders) {
        loadingCount++;
      }
    }
    GlassFishReloader reloader = getReloader(app);
    if (reloader == null) {
      reloader = new GlassFishReloader(app);
    }
    enterReloader(reloader);
  }

  public static void endDeploy(boolean failed) {
    // Read before popping, because exitReloader removes it from the stack; without a prior
    // startDeploy on this thread, pop throws EmptyStackException.
    GlassFishReloader reloader = currentReloader();
    exitReloader();
    // A failed reloader never reloads, because shouldReload returns null for it.
    reloader.failed = failed;
    if (failed) {
      log.info("Mark reloader '{}' as failed.", reloader);
    }
    // app stays null when the reloader was started with no app and create never attached one.
    if (!failed && reloader.app == null) {
      log.warn("Deploy finished, but no app was provided for reloader " + reloader + ", Creation stacktrace: ", reloader.creationTrace);
      log.warn("current stacktrace: ", new Exception());
    }
    if (TEST_HACKS) {
      synchronized (reloaders) {
        loadingCount--;
      }
    }
  }

  /**
   * A thread inside the not-reloadable monitor gets the existing reloader or null and never
   * creates one. Inside the load-deployer monitor, the reloader on this thread's stack is adopted.
   * Example: startDeploy(null) pushes R with no app, then create(A) sets R.app to A and maps A to
   * R. Otherwise a new reloader is built and mapped.
   */
  public static GlassFishReloader create(JrApplication app) {
    GlassFishReloader reloader = getReloader(app);

    if (isNotReloadable()) {
      return reloader;
    } else if (reloader == null && isInLoadDeployer()) {
      reloader = currentReloader();
      // A stacked reloader already bound to another application is not reused.
      if (reloader != null && reloader.app != null && reloader.app != app) {
        reloader = null;
      }
      if (reloader != null) {
        reloader.app = app;
        reloaders.put((app), reloader);
      }
    }
    if (reloader == null) {
      reloader = new GlassFishReloader(app);
      reloaders.put(app, reloader);
    }
    return reloader;
  }

  /**
   * Unregisters both request listeners so no further reloads run for this application; an unknown
   * application is ignored.
   */
  public static void destroy(JrApplication deployedBundle) {
    GlassFishReloader reloader = reloaders.remove(deployedBundle);
    if (reloader != null) {
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.requestListener);
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.rlStage2.weak);
    }
  }

  public static GlassFishReloader getReloader(JrApplication app) {
    return reloaders.get(app);
  }

  public static void registerEjb(JrApplication app, JrEjbApplication ejbApp) {
    // Reported on every call, even when no reloader is mapped and the EJB application is not
    // recorded.
    new VersionStats("ejb", new ConstantFrameworkVersion("true")).report();
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.ejbApps.add(ejbApp);
    }
  }

  public static void registerWeb(JrApplication app, JrWebModule webModule) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.webModules.add(webModule);
    }
  }

  public static void registerWsApp(JrApplication app, JrWebServicesApplication wsApp) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.wsApp.add(wsApp);
    }
  }

  /**
   * On each reload the callback refills the caller's set in place from the bundle's current EJBs,
   * so holders of that same set see the new contents.
   */
  public static void registerWeldEjb(JrApplication app, final JrEjbBundleDescriptor ejbBundle, final Set<Object> ejbs) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.weldEjbs.add(new JrReinitialize() {
        
        @Override
        public void jrReinitialize() {
          ejbs.clear();
          ejbs.addAll(ejbBundle.getEjbs());
        }
      });
    }
  }

  public static void registerDeploymentContext(JrApplication app, JrDeploymentContext dc) {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null) {
      reloader.deploymentContexts.add(dc);
    }
    // put deployment contexts created during current thread context.
    // this will be notified when current context will be destroyed.
    currentReloader.get().usedDeploymentContexts.add(dc);
  }

  /**
   * These enter and exit calls must be paired on a thread; create reads both monitors to decide
   * whether to reuse or skip a reloader.
   */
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

  private static final String NOT_RELOADABLE_MONITOR = "GLASSFISH_NOT_RELOADABLE_MONITOR";
  private static final String LOAD_DEPLOYER_MONITOR = "GLASSFISH_LOAD_DEPLOYER_MONTIOR";

  /**
   * Per-thread stack whose top is the reloader currently being deployed or reloaded on that
   * thread.
   */
  private static final ThreadLocal<GfStack> currentReloader = new ThreadLocal<GfStack>() {
    @Override
    protected GfStack initialValue() {
      return new GfStack();
    }
  };

  /**
   * peek returns null on an empty stack instead of throwing, so currentReloader yields null
   * outside any deployment or reload.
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

    final Set<JrDeploymentContext> usedDeploymentContexts = new HashSet<JrDeploymentContext>();
  }

  private static void enterReloader(GlassFishReloader reloader) {
    currentReloader.get().push(reloader);
  }
  /**
   * Cleanup runs only on the outermost pop, so deployment contexts from nested deploys or reloads
   * live until the thread's whole operation ends.
   */
  private static void exitReloader() {
    GfStack stack = currentReloader.get();
    stack.pop();
    if (stack.isEmpty()) {
      for (JrDeploymentContext c : stack.usedDeploymentContexts) {
        c.jrCleanup();
      }
      stack.usedDeploymentContexts.clear();
    }
  }

  private static GlassFishReloader currentReloader() {
    return currentReloader.get().peek();
  }

  /**
   * Only directories are watched, only while a reloader is current on this thread, and a directory
   * already in monitoredDirs is skipped.
   */
  public static void scannedFile(File dir) {
    if (dir == null || !dir.isDirectory()) {
      // we are monitoring only whole directories
      return;
    }
    GlassFishReloader reloader = currentReloader();
    if (reloader == null) {
      return;
    }
    if (!reloader.monitoredDirs.add(dir)) {
      // we are already monitoring this dir
      return;
    }
    DirWatcher dw = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    reloader.addDirWatcher(dw);
  }

  /**
   * The combined watcher is rebuilt from the whole list under the list's lock, so concurrent
   * additions cannot drop a watcher; shouldReload reads the volatile field without locking.
   */
  private void addDirWatcher(DirWatcher dw) {
    synchronized (watchersList) {
      watchersList.add(dw);
      watcher = MultiWatcher.make(watchersList);
    }
    log.info("Add watcher for '{}' '{}'", this, dw);
  }

  /**
   * The wrapper from WeakUtil.weak is what gets registered, so destroy must remove this same
   * object.
   */
  private final RequestListener requestListener;

  private volatile JrApplication app;
  private final List<JrEjbApplication> ejbApps = new ArrayList<JrEjbApplication>();
  private final List<JrWebModule> webModules = new ArrayList<JrWebModule>();
  private final List<JrReinitialize> weldEjbs = new ArrayList<JrReinitialize>();
  private final List<JrWebServicesApplication> wsApp = new ArrayList<JrWebServicesApplication>();
  private final List<JrDeploymentContext> deploymentContexts = new ArrayList<JrDeploymentContext>();
  private volatile boolean failed = false;

  private final List<DirWatcher> watchersList = Collections.synchronizedList(new ArrayList<DirWatcher>());
  private final Set<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());

  private volatile Watcher watcher;
  /**
   * Set by ejbClassChanged to force a reload even when no watched file changed; cleared when
   * shouldReload starts one.
   */
  private volatile boolean hasChangedClass;
  /**
   * Consulted through isChangeEjbClassName during rescans and cleared only after the EJB
   * containers are refreshed.
   */
  private final Set<String> changedEjbClassNames = new HashSet<String>();

  /**
   * Set when a reload answered with a redirect; beforeRequest consumes it and reinjects web
   * modules.
   */
  private volatile boolean redirected;


  /**
   * Captured only so endDeploy can log where an app-less reloader was created.
   */
  private final Exception creationTrace;

  /**
   * Both request listeners are registered here, including for reloaders built by startDeploy that
   * are not in the map.
   */
  private GlassFishReloader(JrApplication app) {
    this.creationTrace = new Exception();
    this.app = app;
    this.requestListener = WeakUtil.weak(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(rlStage2.weak);
  }

  /**
   * Set by reload and consumed by rlStage2, which refreshes EJB containers on a later request.
   */
  private volatile boolean shouldRefreshEjbContainers;
  /**
   * Keeps the changed paths of reloads so the delayed container refresh can expose them again
   * through ArchiveUtil.
   */
  private final Set<String> addedOrChangedPathsBackup = new HashSet<String>();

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
   * Uses the reloader on this thread's stack, so the answer is false outside a deploy or reload.
   */
  public static boolean isChangeEjbClassName(String className) {
    GlassFishReloader reloader = currentReloader();
    return reloader != null && reloader.changedEjbClassNames.contains(className);
  }

  /**
   * Returns null for no reload, else the changed paths. Example: hasChangedClass true and no
   * watched file changed gives an empty but non-null set, so a reload still runs.
   */
  private Set<String> shouldReload() {
    if (app == null || failed) {
      if (app == null && !failed) {
        log.trace("app = null for {}, skip reload, probably still initializing.", this);
      }
      return null;
    }

    Set<String> watcherChange = watcher != null ? watcher.getAddedOrChangedPaths() : Collections.<String>emptySet();
    if (hasChangedClass || watcherChange.size() > 0) {
      log.info("initiating reload because hasChangedClass: {}, watcherChange: {}", hasChangedClass, watcherChange);
      hasChangedClass = false;
      return watcherChange;
    }
    return null;
  }

  /**
   * Publishes the changed paths to ArchiveUtil, marks deployment contexts dirty, refreshes the app
   * and EJB applications, flags the later container refresh, then refreshes Weld EJBs, web
   * services and web modules; finally undoes the setup in reverse. Returns true when any web
   * module asks for a redirect.
   */
  private boolean reload(Set<String> addedOrChangedPaths) {
    log.info("Reload '{}' '{}'", this, app);
    enterReloading();
    enterReloader(this);
    StopWatch sw = log.createStopWatch("GlassFish#refresh");
    try {
      addedOrChangedPathsBackup.addAll(addedOrChangedPaths);
      ArchiveUtil.setChangedPaths(addedOrChangedPaths);
      refreshDeploymentContexts();
      app.jrRefresh();
      refreshEjb();
      shouldRefreshEjbContainers = true;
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
   * Runs with this reloader current so rescans can query isChangeEjbClassName; the backup is
   * copied before it is cleared, and changed EJB names are dropped even if a container refresh
   * throws.
   */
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
      changedEjbClassNames.clear();
      ArchiveUtil.setChangedPaths(null);
      sw.stop();
      exitReloader();
      exitReloading();
    }

  }

  /**
   * The non-short-circuiting OR reinitializes every module. Example: modules returning false,
   * true, false give true.
   */
  private boolean refreshWeb() {
    boolean result = false;
    StopWatch sw = log.createStopWatch("refreshWeb");
    try {
      for (JrWebModule webModule : webModules) {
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
   * Runs inside the reloading monitor but without pushing this reloader on the thread's stack.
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
   * Always returns false; the flag is cleared before refreshing, so one reload leads to one
   * container refresh.
   */
  private final RequestListenerAdapter rlStage2 = new RequestListenerAdapter(-10) {
    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      if (shouldRefreshEjbContainers) {
        shouldRefreshEjbContainers = false;
        log.info("Refresh EJB containers");
        refreshEjbContainers();
      }
      return false;
    }
  };

  /**
   * Threads whose request started a reload; the entry lets beforeRequest on that thread reinject
   * web modules, and requestFinally removes it.
   */
  private final Collection<Thread> isReloadTrigger =
    Collections.synchronizedCollection(WeakUtil.<Thread>createWeakIdentityHashSet());


  /**
   * Synchronized, so on one reloader only one request thread at a time checks for and performs a
   * reload. Returning true ends the request here, either with the 503 reply or with the redirect.
   */
  @Override
  public synchronized boolean rawRequest(Object context, Object request, Object response) {
    if (TEST_HACKS) {
      if (loadingCount != 0) {
        try {
          log.info("Avoid toucing the applications, currently deploying {}", loadingCount);
          RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
          resp.setStatus(503);
          resp.getWriter().println("wait, we are deploying new apps, please wait...");
          resp.getWriter().close();
        } catch (IOException e) {
          log.error(e);
        }
        return true;
      }
    }
    
    Set<String> watcherChange = shouldReload();
    if (watcherChange == null) {
      return false;
    }

    // Recorded before reloading so that this thread's beforeRequest reinjects web modules even if
    // no redirect is sent.
    isReloadTrigger.add(Thread.currentThread());
    boolean redirect = reload(watcherChange);
    if (redirect) {
      if (request instanceof RebelHttpServletRequest) {
        try {
          RebelHttpServletResponse resp = (RebelHttpServletResponse) response;
          RebelHttpServletRequest req = (RebelHttpServletRequest) request;
          String query = req.getQueryString();
          // Redirects to the same URI with its query. Example: /app/page?x=1 becomes an encoded
          // redirect to /app/page?x=1, which the client then requests again.
          String url = resp.encodeRedirectURL(req.getRequestURI() + (query != null ? "?" + query : ""));
          log.trace("We might have new servlets redirect to {}", url);
          resp.sendRedirect(url);
          redirected = true;
          return true;
        } catch (IOException e) {
          log.info("Redirect failed: " + e.getMessage(), e);
        }
      }
    }
    return false;
  }

  @Override
  public void beforeRequest() {
    // redirected is per reloader, so the first request after a redirect reinjects on any thread
    // and clears it.
    if (redirected || isReloadTrigger.contains(Thread.currentThread())) {
      redirected = false;
      reinjectWeb();
    }
  }

  @Override
  public void requestFinally() {
    isReloadTrigger.remove(Thread.currentThread());
  }


  @Override
  public int priority() {
    return 0;
  }

}
