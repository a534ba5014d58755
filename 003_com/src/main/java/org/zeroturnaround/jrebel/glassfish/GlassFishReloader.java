/*
 * Links one reloader to each deployed application and, on incoming requests, decides whether
 * classes changed and re-initializes the application's registered components. During deployment,
 * startDeploy and endDeploy push and pop a reloader on a per-thread stack, so scannedFile can
 * attach class-file directory watchers to whichever reloader is current. create and the register
 * methods look reloaders up by application in a synchronized WeakIdentityHashMap. Each reloader
 * registers a weak wrapper of itself as a request listener. rawRequest checks at most once per
 * interval and, on change, refreshes every registered component group. When web modules report a
 * reload, the client is redirected to the same URL and beforeRequest re-injects them.
 */
package org.zeroturnaround.jrebel.glassfish;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.jrebel.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.glassfish.deployment.JrDeploymentContext;
import org.zeroturnaround.jrebel.glassfish.deployment.JrEjbBundleDescriptor;
import org.zeroturnaround.jrebel.glassfish.ejb.container.JrEjbApplication;
import org.zeroturnaround.jrebel.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.glassfish.ws.JrWebServicesApplication;

public class GlassFishReloader implements RequestListener {
  private static final Logger log = LoggerFactory.getLogger("GlassFish");
  /**
   * Milliseconds between change checks, read once from configuration when the class loads.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  // app -> reloader
  private static final Map/*<JrApplication, GlassFishReloader>*/
          reloaders = Collections.synchronizedMap(new WeakIdentityHashMap());

  /**
   * The WeakUtil.weak wrapper of this reloader; the same object is registered in the constructor
   * and removed in destroy.
   */
  private final RequestListener requestListener;
  private JrApplication app;

  private final List/*<JrEjbApplication>*/ ejbApps = new ArrayList();
  private final List/*<JrWebModule>*/ webModules = new ArrayList();
  private final List/*<JrReinitialize>*/ weldEjbs = new ArrayList();
  private final List/*<JrWebServicesApplication>*/ wsApp = new ArrayList();
  private final List/*<JrDeploymentContext>*/ deploymentContexts = new ArrayList();
  /**
   * Set by endDeploy or deployFailed; while it is true, shouldReload returns false.
   */
  private boolean failed = false;

  private final List/*<DirWatcher>*/ watchers = Collections.synchronizedList(new ArrayList());
  /**
   * Keeps a second watcher from being added for a directory that is already watched.
   */
  private final Set/*<File>*/ monitoredDirs = Collections.synchronizedSet(new HashSet());

  private volatile long lastCheck;
  /**
   * Set by ejbClassChanged and cleared in shouldReload once it triggers a reload.
   */
  private volatile boolean hasChangedClass;

  /**
   * Shared across threads, so the request that follows a redirect re-injects web modules even on
   * another thread.
   */
  private volatile boolean redirected;

  /**
   * A reloader built here is not stored in the map; create adopts it from the thread stack when
   * called inside the load deployer.
   */
  private GlassFishReloader(JrApplication app)
  {
    this.app = app;
    this.requestListener = (RequestListener)WeakUtil.weak(this);
    RequestIntegrationFactory.getInstance().addRequestListener(this.requestListener);
  }

  public static void startDeploy(JrApplication application)
  {
    GlassFishReloader reloader = getReloader(application);
    if (reloader == null) {
      reloader = new GlassFishReloader(application);
    }
    enterReloader(reloader);
  }

  /**
   * Must pair with a startDeploy on the same thread; with an empty stack, currentReloader is null
   * and the field assignment throws NullPointerException.
   */
  public static void endDeploy(boolean failed)
  {
    GlassFishReloader reloader = currentReloader();
    reloader.failed = failed;
    if (failed) {
      log.info("Mark reloader '{}' as failed.", reloader);
    }
    exitReloader();
  }

  /**
   * Example: inside the load deployer, a current reloader whose app is null is bound to app and
   * stored. If it already belongs to another application, a new reloader is created instead.
   */
  public static GlassFishReloader create(JrApplication app)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader == null) {
      if (isInLoadDeployer()) {
        reloader = currentReloader();
        // if in load deployer, the app should not already be defined as another app
        if ((reloader != null) && (reloader.app != null) && (reloader.app != app)) {
          reloader = null;
        }
        if (reloader != null) {
          reloader.app = app;
          reloaders.put(app, reloader);
        }
      }
    }
    if (reloader == null) {
      reloader = new GlassFishReloader(app);
      reloaders.put(app, reloader);
    }
    return reloader;
  }

  /**
   * Unregisters the listener; the reloader's lists and watchers stay on the object.
   */
  public static void destroy(JrApplication app)
  {
    GlassFishReloader reloader = (GlassFishReloader)reloaders.remove(app);

    if (reloader != null)
      RequestIntegrationFactory.getInstance().removeRequestListener(reloader.requestListener);
  }

  public static GlassFishReloader getReloader(JrApplication app)
  {
    return (GlassFishReloader)reloaders.get(app);
  }

  /**
   * Like the other register methods, drops the component without a message when the application
   * has no reloader.
   */
  public static void registerEjb(JrApplication app, JrEjbApplication ejbService)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.ejbApps.add(ejbService);
  }

  public static void registerWeb(JrApplication app, JrWebModule wm)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.webModules.add(wm);
  }

  public static void registerWsApp(JrApplication app, JrWebServicesApplication wsApplication)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.wsApp.add(wsApplication);
  }

  /**
   * On each reload, the callback empties the caller's set and refills it from the descriptor,
   * keeping the same set instance.
   */
  public static void registerWeldEjb(final JrApplication application, final JrEjbBundleDescriptor ejbBundleDescriptor, final Set/*<Object>*/ ejbs)
  {
    GlassFishReloader reloader = getReloader(application);
    if (reloader != null)
      reloader.weldEjbs.add(
              new JrReinitialize()
              {
                public void jrReinitialize() {
                  ejbs.clear();
                  ejbs.addAll(ejbBundleDescriptor.getEjbs());
                }
              });
  }

  public static void registerDeploymentContext(JrApplication app, JrDeploymentContext deploymentContext)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.deploymentContexts.add(deploymentContext);
  }

  public static void deployFailed(JrApplication app)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.failed = true;
  }

  private static final String LOAD_DEPLOYER_MONTIOR = "GLASSFISH_LOAD_DEPLOYER_MONTIOR";

  /**
   * Must nest with exitLoadDeployer; create tests this same monitor through isInLoadDeployer.
   */
  public static void enterLoadDeployer()
  {
    MonitorUtil.enter("GLASSFISH_LOAD_DEPLOYER_MONTIOR");
  }

  public static void exitLoadDeployer()
  {
    MonitorUtil.exit("GLASSFISH_LOAD_DEPLOYER_MONTIOR");
  }

  private static boolean isInLoadDeployer()
  {
    return MonitorUtil.isActive("GLASSFISH_LOAD_DEPLOYER_MONTIOR");
  }

  /**
   * Per-thread stack of reloaders being deployed; peek returns null instead of throwing when the
   * stack is empty, so currentReloader is null outside any deploy.
   */
  private static final ThreadLocal/*<Stack<GlassFishReloader>>*/ currentReloader =
          new ThreadLocal() {
            protected Stack initialValue() {
              return new Stack() {
                public synchronized GlassFishReloader peek() {
                  return isEmpty() ? null : (GlassFishReloader)super.peek();
                }

              };
            }
  };

  private static void enterReloader(GlassFishReloader reloader)
  {
    ((Stack)currentReloader.get()).push(reloader);
  }

  private static void exitReloader() {
    ((Stack)currentReloader.get()).pop();
  }

  private static GlassFishReloader currentReloader()
  {
    return (GlassFishReloader)((Stack)currentReloader.get()).peek();
  }

  /**
   * Example: scanning the same directory twice in one deploy adds one watcher, since the second
   * set add returns false.
   */
  public static void scannedFile(File dir)
  {
    if ((dir == null) || (!dir.isDirectory())) {
      return;
    }

    GlassFishReloader reloader = currentReloader();
    if (reloader == null) {
      return;
    }
    if (reloader.monitoredDirs.add(dir)) {
      DirWatcher watcher = DirWatcher.make(dir, new ClassFilePathFilter());
      reloader.watchers.add(watcher);
      log.info("Add watcher for '{}' '{}'", reloader, watcher);
    }
  }

  public static void scannedRebelSource(RebelSource rs) {
    scannedFile(rs.getDir());
  }

  private static final String RELOAD_KEY = "GLASSFISH_RELOAD_KEY-" + 
          MiscUtil.identityToString(GlassFishReloader.class);

  /**
   * Paired with exitReloading in finally blocks, so isReloading is true only while a refresh or
   * re-injection runs.
   */
  private static void enterReloading()
  {
    MonitorUtil.enter("GLASSFISH_RELOAD_KEY-" + 
            MiscUtil.identityToString(GlassFishReloader.class));
  }

  private static void exitReloading() {
    MonitorUtil.exit("GLASSFISH_RELOAD_KEY-" + 
            MiscUtil.identityToString(GlassFishReloader.class));
  }

  public static boolean isReloading()
  {
    return MonitorUtil.isActive("GLASSFISH_RELOAD_KEY-" + 
            MiscUtil.identityToString(GlassFishReloader.class));
  }

  public static boolean isWeldReloading()
  {
    return MonitorUtil.isActive("weld-beforeRequest");
  }

  public static void ejbClassChanged(JrApplication app)
  {
    GlassFishReloader reloader = getReloader(app);
    if (reloader != null)
      reloader.hasChangedClass = true;
  }

  /**
   * Example: with an interval of 2000 ms and lastCheck at t, calls before t+2000 return false.
   * lastCheck is updated before the change test, so a check that finds nothing still waits a full
   * interval.
   */
  private boolean shouldReload()
  {
    if ((app == null) || (failed)) {
      return false;
    }
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
      return false;
    }
    lastCheck = System.currentTimeMillis();

    app.jrEnsureAllClassesReloaded(ejbApps);

    // Either a watched class-file change or the ejbClassChanged flag triggers a reload; the flag
    // is reset whenever this branch is taken.
    if (((!watchers.isEmpty()) && (MultiWatcher.make(watchers).hasChanged())) || (hasChangedClass)) {
      hasChangedClass = false;
      return true;
    }
    return false;
  }

  private boolean reload()
  {
    log.info("Reload '{}' '{}'", this, app);

    enterReloading();
    StopWatch sw = log.createStopWatch("refresh");
    // Deployment contexts are marked dirty before the application refreshes, and web modules come
    // last.
    try { refreshDeploymentContexts();
      this.app.jrRefresh();
 
      refreshEjb();
      refreshWeldEjb();
      refreshWSApps();
      // Only the web modules' result decides whether rawRequest redirects.
      return refreshWeb();
    } finally {
      if (sw != null) sw.stop();
      exitReloading();
    }
  }

  private void refreshDeploymentContexts() {
    Iterator/*<JrDeploymentContext>*/ iter = deploymentContexts.iterator();
    while (iter.hasNext())
      ((JrDeploymentContext)iter.next()).jrDirty();
  }

  private void refreshEjb() {
    StopWatch sw = log.createStopWatch("refreshEjb");
    try {
      Iterator/*<JrEjbApplication>*/ iter = ejbApps.iterator();
      while (iter.hasNext())
        ((JrEjbApplication)iter.next()).jrReinitialize();
    }
    finally {
      if (sw != null)
        sw.stop();
    }
  }

  private boolean refreshWeb()
  {
    boolean reloaded = false;

    StopWatch sw = log.createStopWatch("refreshWeb");
    try {
      Iterator/*<JrWebModule>*/ iter = webModules.iterator();
      while (iter.hasNext())
        reloaded |= ((JrWebModule)iter.next()).jrReinitialize();
    }
    finally {
      if (sw != null)
        sw.stop();
    }
    return reloaded;
  }

  private void reinjectWeb()
  {
    enterReloading();
    StopWatch sw = log.createStopWatch("reinjectWeb");
    try {
      Iterator/*<JrWebModule>*/ iter = webModules.iterator();
      while (iter.hasNext())
        ((JrWebModule)iter.next()).jrReinject();
    }
    finally {
      if (sw != null)
        sw.stop();
      exitReloading();
    }
  }

  private void refreshWeldEjb()
  {
    Iterator iter = weldEjbs.iterator();
    while (iter.hasNext())
      ((JrReinitialize)iter.next()).jrReinitialize();
  }

  private void refreshWSApps()
  {
    Iterator/*<JrWebServicesApplication>*/ iter = wsApp.iterator();
    while (iter.hasNext())
      ((JrWebServicesApplication)iter.next()).jrReinitialize();
  }

  /**
   * Per-thread marker that this thread's request started the reload; beforeRequest reads it and
   * requestFinally clears it.
   */
  private final ThreadLocal isReloadTrigger = new ThreadLocal();

  /**
   * Returns true only when a redirect was sent. A non-HTTP request still reloads but is not
   * redirected, and an IOException during the redirect leaves the result false.
   */
  public synchronized boolean rawRequest(Object context, Object req, Object res) {
    if (!shouldReload()) {
      return false;
    }
    this.isReloadTrigger.set(Boolean.TRUE);
    if ((reload()) && (req instanceof RebelHttpServletRequest))
    {
      try {
        RebelHttpServletResponse response = (RebelHttpServletResponse)res;
        RebelHttpServletRequest request = (RebelHttpServletRequest)req;
        String query = request.getQueryString();
        // Example: URI /app/page with query a=1 becomes /app/page?a=1 before encoding.
        String url = response.encodeRedirectURL(request.getRequestURI() + (query != null ? "?" + query : ""));
        log.trace("We might have new servlets redirect to {}", url);
        response.sendRedirect(url);
        this.redirected = true;
        return true;
      } catch (IOException e) {
        log.info("Redirect failed: " + e.getMessage(), e);
      }
    }
    return false;
  }

  public void beforeRequest() {
    // The redirected flag is cleared here, so only one following request re-injects because of the
    // redirect.
    if ((this.redirected) || (this.isReloadTrigger.get() != null)) {
      this.redirected = false;
      reinjectWeb();
    }
  }

  public void requestFinally() {
    // Clears the marker so a reused thread does not carry it into its next request.
    this.isReloadTrigger.set(null);
  }

  public int priority() {
    return 0;
  }
}
