/*
 * Keeps one reloader per deployed application in a shared map, and while an application deploys, a
 * per-thread stack holds the reloader being deployed so that directories scanned during deployment
 * get watched for it. Deployment hooks register EJB applications, web modules, web services
 * applications, Weld EJB reinitializers and deployment contexts with the reloader for their
 * application. As a request listener, each reloader checks on incoming requests whether watched
 * directories or EJB classes changed. It does this no more often than the configured interval
 * unless the watcher reports a change, and then refreshes every registered part in a fixed order.
 * If a web module needs a restart, the request gets a redirect to its own URL, and beforeRequest
 * re-injects the web modules.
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
import org.zeroturnaround.jrebel.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.glassfish.ws.JrWebServicesApplication;

public class GlassFishReloader implements RequestListener {
	private static final Logger log = LoggerFactory.getLogger("GlassFish");
	
	/**
	 * Read once when the class loads, and compared against differences of
	 * System.currentTimeMillis, so it is in milliseconds.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
	
	/**
	 * Shared by all deploying and request threads, hence the synchronized wrapper; create adds
	 * entries and destroy removes them.
	 */
	private static final Map<JrApplication, GlassFishReloader> reloaders = Collections.synchronizedMap(new WeakIdentityHashMap<JrApplication, GlassFishReloader>());
	
	/**
	 * The wrapper actually registered with the request integration; destroy must pass this same
	 * instance to removeRequestListener.
	 */
	private final RequestListener requestListener;
	/**
	 * Stays null for a reloader made by startDeploy until create binds an application to it;
	 * shouldReload does nothing while it is null.
	 */
	private volatile JrApplication app;
	
	/**
	 * These lists are filled by the register methods and walked by reload; they are plain
	 * ArrayLists with no synchronization of their own.
	 */
	private final List<JrEjbApplication> ejbApps = new ArrayList<JrEjbApplication>();
	private final List<JrWebModule> webModules = new ArrayList<JrWebModule>();
	private final List<JrReinitialize> weldEjbs = new ArrayList<JrReinitialize>();
	private final List<JrWebServicesApplication> wsApp = new ArrayList<JrWebServicesApplication>();
	private final List<JrDeploymentContext> deploymentContexts = new ArrayList<JrDeploymentContext>();
	/**
	 * Set by endDeploy; once true, shouldReload always returns false.
	 */
	private volatile boolean failed = false;
	
	/**
	 * Synchronized because addDirWatcher appends while the combined watcher built from this list
	 * may be polled by request threads.
	 */
	private final List<DirWatcher> watchersList = Collections.synchronizedList(new ArrayList<DirWatcher>());

	/**
	 * Lets scannedFile add a watcher for each directory only once per reloader.
	 */
	private final Set<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());
	
	private volatile Watcher watcher;
	/**
	 * Starts at 0, so the first request after deployment always passes the interval check.
	 */
	private volatile long lastCheck;
	/**
	 * Set by ejbClassChanged and cleared by shouldReload when it decides to reload.
	 */
	private volatile boolean hasChangedClass;
	private volatile boolean redirected;
	
	/**
	 * Captures the stack at construction only so endDeploy can log where a reloader without an
	 * application came from.
	 */
	private final Exception creationTrace;

	/**
	 * Registers with the request integration at once, but does not add itself to the map; a
	 * reloader made by startDeploy is reachable only through the thread's stack until create
	 * adopts it.
	 */
	private GlassFishReloader(JrApplication app) {
		this.creationTrace = new Exception();
		this.app = app;
		this.requestListener = WeakUtil.weak(this);
		RequestIntegrationFactory.getInstance().addRequestListener(this.requestListener);
	}
	
	/**
	 * Makes the application's reloader, created if missing, the current reloader of this thread.
	 */
	public static void startDeploy(JrApplication app) {
		GlassFishReloader reloader = getReloader(app);
		if (reloader == null) {
			reloader = new GlassFishReloader(app);
		}
		enterReloader(reloader);
	}
	
	/**
	 * Must follow startDeploy on the same thread: the top reloader on this thread's stack is
	 * marked and then popped.
	 */
	public static void endDeploy(boolean failed) {
		GlassFishReloader reloader = currentReloader();
		reloader.failed = failed;
		if (failed) {
			log.info("Mark reloader '{}' as failed.", reloader);
		}
		exitReloader();
		// A successful deploy is expected to have called create, which binds an application to
		// this reloader.
		if (!failed && reloader.app == null) {
			log.warn("Deploy finished, but no app was provided for reloader " + reloader
					+ ", Creation stacktrace: ", reloader.creationTrace);
			log.warn("current stacktrace: ", new Exception());
		}
	}
	
	/**
	 * Inside a not-reloadable section it returns the existing reloader, or null, without creating
	 * one. Inside the load deployer it adopts this thread's current reloader if that reloader has
	 * no application yet, so the watchers gathered since startDeploy carry over. Otherwise it
	 * builds a new reloader.
	 */
	public static GlassFishReloader create(JrApplication app) {
		GlassFishReloader reloader = getReloader(app);
		if (isNotReloadable()) {
			return reloader;
		}
		if (reloader == null && isInLoadDeployer()) {
			reloader = currentReloader();
			// A current reloader already bound to another application is not reused.
			if(reloader != null && reloader.app != null) {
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
	 * Unregisters the listener so the removed reloader stops seeing requests.
	 */
	public static void destroy(JrApplication app) {
		GlassFishReloader rel = reloaders.remove(app);
		if (rel != null) {
			RequestIntegrationFactory.getInstance().removeRequestListener(rel.requestListener);
		}
	}
	
	public static GlassFishReloader getReloader(JrApplication app) {
		return reloaders.get(app);
	}
	
	/**
	 * Reports usage statistics on every call. Like the other register methods, it ignores an
	 * application that has no reloader.
	 */
	public static void registerEjb(final JrApplication app, final JrEjbApplication ejb) {
		ConstantFrameworkVersion frameworkVersion = new ConstantFrameworkVersion("true");
	    new VersionStats("ejb", frameworkVersion).report();
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			rel.ejbApps.add(ejb);
		}
	}
	
	public static void registerWeb(final JrApplication app, final JrWebModule webModule) {
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			rel.webModules.add(webModule);
		}
	}
	
	public static void registerWsApp(final JrApplication app, final JrWebServicesApplication webModule) {
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			rel.wsApp.add(webModule);
		}
	}
	
	public static void registerWeldEjb(final JrApplication app, final JrEjbBundleDescriptor jrEjbBundleDesctiptor, final Set<Object> managedBeans) {
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			rel.weldEjbs.add(new WeldEjbReinitializer(managedBeans, jrEjbBundleDesctiptor));
		}
	}

	public static void registerDeploymentContext(final JrApplication app, final JrDeploymentContext deploymentContext) {
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			rel.deploymentContexts.add(deploymentContext);
		}
	}

	private static final String LOAD_DEPLOYER_MONITOR = "GLASSFISH_LOAD_DEPLOYER_MONTIOR";
	private static final String NOT_RELOADABLE_MONITOR = "GLASSFISH_NOT_RELOADABLE_MONITOR";
	
	/**
	 * These enter and exit methods must be called in pairs by the deployment hooks; create reads
	 * their state through isNotReloadable and isInLoadDeployer.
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
	
	/**
	 * A stack rather than a single value lets deploys nest on one thread; startDeploy pushes and
	 * endDeploy pops.
	 */
	private static final ThreadLocal<Stack<GlassFishReloader>> currentReloader = new CurrentReloaderLocal();
	
	private static void enterReloader(GlassFishReloader reloader) {
		Stack<GlassFishReloader> reloaders = currentReloader.get();
		reloaders.push(reloader);
	}

	private static void exitReloader() {
		Stack<GlassFishReloader> reloaders = currentReloader.get();
		reloaders.pop();
	}

	private static GlassFishReloader currentReloader() {
		Stack<GlassFishReloader> reloaders = currentReloader.get();
		return reloaders.peek();
	}

	/**
	 * Only directories seen while a reloader is current on this thread are watched; files, null
	 * and directories already watched are skipped.
	 */
	public static void scannedFile(File f) {
		if (f == null) {
			return;
		}
		if (!f.isDirectory()) {
			return;
		}
		GlassFishReloader reloader = currentReloader();
		if (reloader == null) {
			return;
		}
		if (!reloader.monitoredDirs.add(f)) {
			return;
		}
		reloader.addDirWatcher(DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
	}
	
	private void addDirWatcher(DirWatcher watcher) {
		watchersList.add(watcher);
		// The combined watcher is rebuilt on each addition and published through the volatile
		// field for request threads.
		this.watcher = MultiWatcher.make(watchersList);
		log.info("Add watcher for '{}' '{}'", this, watcher);
	}
	
	//should reload logic

	private static final String RELOAD_KEY = "GLASSFISH_RELOAD_KEY-" + MiscUtil.identityToString(GlassFishReloader.class);
	
	private static void enterReloading() {
		MonitorUtil.enter(RELOAD_KEY);
	}

	private static void exitReloading() {
		MonitorUtil.exit(RELOAD_KEY);
	}

	/**
	 * True between enterReloading and exitReloading, that is while reload or reinjectWeb runs.
	 */
	public static boolean isReloading() {
		return MonitorUtil.isActive(RELOAD_KEY);
	}
	
	public static boolean isWeldReloading() {
		return MonitorUtil.isActive("weld-beforeRequest");
	}
	
	public static void ejbClassChanged(final JrApplication app, final Class<?> clazz) {
		GlassFishReloader rel = getReloader(app);
		if (rel != null) {
			log.info("ejb class changed '{}' in reloader '{}'", clazz, rel);
			rel.hasChangedClass = true;
		}
	}

	/**
	 * Example with an interval of 1000: lastCheck is 5000, and at 5600 an unchanged watcher gives
	 * 6000 > 5600, so it returns false; at 6000 the check proceeds.
	 */
	private boolean shouldReload() {
		if (app == null || failed) {
			if (app == null && !failed) {
				log.trace("app = null for {}, skip reload, probably still initializing.", this);
			}
			return false;
		}
		boolean watcherChanged = watcher != null && watcher.hasChanged();
		if (!watcherChanged && lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
			return false;
		}
		lastCheck = System.currentTimeMillis();
		// This call runs on every check past the interval, even when no reload follows.
		app.jrEnsureAllClassesReloaded(ejbApps);
		if (!hasChangedClass && !watcherChanged) {
			return false;
		}
		log.trace("initiating reload because hasChangedClass: {}, watcherChange: {}",
				hasChangedClass, watcherChanged);
		// Cleared so one detected change triggers one reload.
		hasChangedClass = false;
		return true;
	}

	/**
	 * Deployment contexts are marked dirty first, then come the application refresh, EJB, Weld EJB
	 * and web services; web modules go last, and their restart flag is the result. The finally
	 * block ends the reloading state even if a step throws.
	 */
	private boolean reload() {
		log.info("Reload '{}' '{}'", this, app);
		enterReloading();
		StopWatch watch = log.createStopWatch("refresh");
		try {
			refreshDeploymentContexts();
			app.jrRefresh();
			refreshEjb();
			refreshWeldEjb();
			refreshWSApps();
			return refreshWeb();
		} finally {
			if (watch != null) {
				watch.stop();
			}
			exitReloading();
		}
	}

	private void refreshDeploymentContexts() {
		for (JrDeploymentContext dc : this.deploymentContexts) {
			dc.jrDirty();
		}
	}
	
	private void refreshEjb() {
		StopWatch watch = log.createStopWatch("refreshEjb");
		try {
			for (JrEjbApplication jrApp : this.ejbApps) {
				jrApp.jrReinitialize();
			}
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	/**
	 * Every module is reinitialized even after one asks for a restart; the result is true if any
	 * module asked.
	 */
	private boolean refreshWeb() {
		boolean needRestart = false;
		StopWatch watch = log.createStopWatch("refreshWeb");
		try {
			for (JrWebModule rm : webModules) {
				if (rm.jrReinitialize()) {
					needRestart = true;
				}
			}
		}
		finally {
			if (watch != null) {
				watch.stop();
			}
		}
		return needRestart;
	}
	
	private void reinjectWeb() {
		enterReloading();
		StopWatch watch = log.createStopWatch("reinjectWeb");
		try {
			for (JrWebModule rm : webModules) {
				rm.jrReinject();
			}
		} finally {
			if (watch != null) {
				watch.stop();
			}
			exitReloading();
		}
	}

	private void refreshWeldEjb() {
		for (final JrReinitialize weldEjbs : this.weldEjbs) {
			weldEjbs.jrReinitialize();
		}
	}
	
	private void refreshWSApps() {
		for (final JrWebServicesApplication wsApp : this.wsApp) {
			wsApp.jrReinitialize();
		}
	}

	// request listener impl

	private final ThreadLocal<Boolean> isReloadTrigger = new ThreadLocal<Boolean>();
	
	/**
	 * Returns true only when a redirect was sent, meaning the response is already handled. The
	 * trigger flag is set before reload so beforeRequest on this thread re-injects.
	 */
	public boolean rawRequest(Object servlet, Object request, Object response) {
		if (shouldReload()) {
			isReloadTrigger.set(Boolean.TRUE);
			if (reload()) {
				if (request instanceof RebelHttpServletRequest) {
					try {
						// The response is cast on the assumption that it matches the request type
						// checked above.
						RebelHttpServletResponse res = (RebelHttpServletResponse) response;
						RebelHttpServletRequest req = (RebelHttpServletRequest) request;
						String query = req.getQueryString();
						// For URI /shop/cart and query a=1 this yields /shop/cart?a=1; with a null
						// query it is just /shop/cart.
						String redirect = res.encodeRedirectURL(req.getRequestURI() + (query != null ? "?" + query : ""));
						
						log.trace("We might have new servlets redirect to {}", redirect);
						res.sendRedirect(redirect);
						redirected = true;
						return true;
					} catch (IOException e) {
						// On failure the method falls through and returns false, so the request
						// proceeds normally.
						log.info("Redirect failed: " + e.getMessage(), e);
					}
				}
			} 
		}
		return false;
	}
	
	public void beforeRequest() {
		// The redirected flag is shared by all threads, so the first request on any thread after a
		// redirect re-injects; the trigger flag covers only this thread.
		if (redirected || isReloadTrigger.get() != null) {
			redirected = false;
			reinjectWeb();
		}
	}
	
	public void requestFinally() {
		// Clearing the flag keeps later requests on a reused thread from re-injecting again.
		isReloadTrigger.set(null);
	}
	
	@Override
	public int priority() {
		return 0;
	}
	
}
