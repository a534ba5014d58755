/*
 * Watches Mojarra config files and, when annotation scanning is on, class directories, then
 * rebuilds the JSF configuration in place once they change. One reloader is created per
 * ServletContext and stored on its JrApplicationAssociate; directories reported through add before
 * that happens are buffered in futureObjects and taken over by the constructor. reload checks the
 * file monitor and unsubscribes listeners. It then clears lifecycle, associate and bean manager
 * state and reinitializes the ConfigManager under a temporary InitFacesContext. Last, it
 * reinitializes each tracked bean. Static helpers also rewrite newly found resource URLs through a
 * thread-bound RebelServletContext and cache scan results per class loader.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrInitFacesContext;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanManager;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.faces.application.Application;
import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class FacesConfigReloader {
	/**
	 * MONITOR_KEY spans the whole reload; RELOAD_KEY spans only the reinitialize phase, and
	 * isReloading reports only that one.
	 */
	private static final String MONITOR_KEY = "FacesConfigReloader.reload";
	private static final String RELOAD_KEY = MiscUtil.identityToString(FacesConfigReloader.class);
	private static final Logger log = LoggerFactory.getLogger("Mojarra");

	/**
	 * Holds the watched files and directories; its dirty flag is what checkUpdate reports.
	 */
	protected FileMonitorAdapter resources = new FileMonitorAdapter();

	/**
	 * Directories reported by add while no reloader is registered for the context yet. Weak keys
	 * let an entry go when its context does; this map's monitor also guards registration.
	 */
	private static Map<ServletContext, Set<File>> futureObjects = new WeakHashMap<ServletContext, Set<File>>();

	/**
	 * Per class loader, URL arrays keyed by prefix + "&" + suffix.
	 */
	private static final Map<ClassLoader, Map<String, URL[]>> scanResults = new WeakHashMap<ClassLoader, Map<String, URL[]>>();

	/**
	 * Bound per thread by setServletContext and read only by replaceRebelPaths, so both calls must
	 * happen on the same thread.
	 */
	private static ThreadLocal<RebelServletContext> servletContext = new ThreadLocal<RebelServletContext>();

	public FacesConfigReloader(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls) {
		StopWatch sw = log.createStopWatch("FacesConfigReloader.initialize");
		try {
			// Registering under the futureObjects lock means a concurrent add either sees this
			// reloader and watches directly, or buffers its directory for getFiles below to pick
			// up.
			synchronized (futureObjects) {
				jrAa.setFacesConfigReloader(this);
			}
			// Entries may be URL or URI; anything else, or a URI that cannot become a URL, is
			// logged and skipped.
			for (Object o : urls) {
				URL u = null;
				if (o instanceof URL) {
					u = (URL) o;
				} else if (o instanceof URI) {
					try {
						u = ((URI) o).toURL();
					} catch (MalformedURLException e) {
						// ignore...
					}
				}
				if (u == null) {
					log.warn("Unknown Mojarra conf {}", o);
					continue;
				}
				log.info("Mojarra will watch conf {}", u);
				// Jar URLs are not watched; other URLs are resolved to a File through the servlet
				// context.
				if (!ResourceUtils.isJarURL(u)) {
					resources.addFile(ResourceUtils.getFile(u, (RebelServletContext) sc));
				}
			}
			// Without annotation scanning only config files are watched, and any buffered
			// directories stay unused.
			if (!MojarraPlugin.ANNOTATION_SCAN) {
				return;
			}
			// Buffered directories plus the context class loader's rebel URLs are all watched
			// recursively.
			Set<File> directories = getFiles(sc);
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(cl);
			if (rebelUrls != null) {
				for (URL u : rebelUrls) {
					directories.add(ResourceUtils.getFile(u));
				}
			}
			for (File f : directories) {
				resources.addRecursiveDir(f);
			}
			// The buffer is dropped once consumed; later add calls find the registered reloader
			// instead.
			futureObjects.remove(sc);
		} finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	/**
	 * With scanning on, the directory is watched at once if the context has a reloader, otherwise
	 * buffered until the constructor runs.
	 */
	public static void add(ServletContext sc, File f) {
		if (!MojarraPlugin.ANNOTATION_SCAN) {
			return;
		}
		ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
		FacesConfigReloader reloader = null;
		synchronized (futureObjects) {
			if (aa instanceof JrApplicationAssociate) {
				JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
				reloader = jrAa.getFacesConfigReloader();
			}
			if (reloader == null) {
				Set<File> list = getFiles(sc);
				list.add(f);
				futureObjects.put(sc, list);
			}
		}
		if (reloader != null) {
			reloader.resources.addRecursiveDir(f);
		}
	}

	/**
	 * Returns the buffered set, or a new empty one that the caller must put back itself to keep
	 * it.
	 */
	private static Set<File> getFiles(ServletContext sc) {
		Set<File> list = futureObjects.get(sc);
		if (list == null) {
			list = new HashSet<File>();
		}
		return list;
	}

	public synchronized boolean checkUpdate() {
		return resources.isDirty();
	}

	/**
	 * Does nothing unless the associate is a JrApplicationAssociate without a reloader, so
	 * repeated calls build only one instance.
	 */
	public static void create(ServletContext sc, List<?> urls) {
		ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
		if (aa instanceof JrApplicationAssociate) {
			JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;

			if (jrAa.getFacesConfigReloader() == null) {
				// the constructor registers the new instance with the associate
				@SuppressWarnings("unused")
				FacesConfigReloader p = new FacesConfigReloader(jrAa, sc, urls);
			}
		}
	}

	/**
	 * Detaching the reloader lets a later create build a fresh one.
	 */
	public static void destroy(ServletContext sc) {
		ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
		if (aa instanceof JrApplicationAssociate) {
			JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
			jrAa.setFacesConfigReloader(null);
		}
	}

	/**
	 * Each precondition that fails logs and returns without reloading. A FacesConfigReloader2
	 * takes over before the dirty check, so its own reload decides whether anything changed.
	 */
	public static void reload(JrLifecycle lifecycle, FacesContext context) {
		log.debug("FacesConfigReloader.reload invoked");
		ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
		if (!(aa instanceof JrApplicationAssociate)) {
			log.warn("ApplicationAssociate is not instance of {}", JrApplicationAssociate.class.getName());
			return;
		}
		JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate) aa;

		ServletContext sc = getServletContext(context);
		if (sc == null) {
			log.trace("ServletContext is null");
			return;
		}

		FacesConfigReloader reloader = jrApplicationAssociate.getFacesConfigReloader();
		if (reloader == null) {
			log.warn("FacesConfigReloader is null");
			return;
		}
		if (reloader instanceof FacesConfigReloader2) {
			FacesConfigReloader2.reload(lifecycle, context);
			return;
		}

		if (!reloader.checkUpdate()) {
			log.trace("No updates found in config files");
			return;
		}

		BeanManager bm = aa.getBeanManager();
		if (!(bm instanceof ReinitializableBeanManager)) {
			log.warn("BeanManager is not reinitializable");
			return;
		}
		ReinitializableBeanManager rbm = (ReinitializableBeanManager) bm;

		ConfigManager cm = ConfigManager.getInstance();
		if (!(cm instanceof ReinitalizableConfigManager)) {
			log.warn("ConfigManager is not reinitializable");
			return;
		}
		ReinitalizableConfigManager rcm = (ReinitalizableConfigManager) cm;

		log.echo("Reloading configuration");

		// Listeners are unsubscribed only for a JrApplication; other applications keep theirs and
		// reloading continues anyway.
		Application app = getApplicationFromContext(context);
		if (app != null) {
			if (app instanceof JrApplication) {
				log.debug("Unsubscribing event listeners");
				((JrApplication) app).unsubscribeEventListeners();
			} else {
				log.info("Application does not allow to unsubscribe listeners");
				log.trace("App's class: {}", app.getClass().getName());
			}
		} else {
			log.info("Application is null");
		}

		// Any Throwable from the reload is logged and swallowed, so the calling request goes on
		// with whatever state remains.
		MonitorUtil.enter(MONITOR_KEY);
		try {
			reload(app, lifecycle, context, sc, jrApplicationAssociate, rcm, rbm);
		} catch (Throwable e) {
			log.error("Reloading of mojarra failed", e);
		} finally {
			MonitorUtil.exit(MONITOR_KEY);
		}
	}

	/**
	 * A WildFly Weld wrapper is unwrapped by reading its private application field; if that fails
	 * the wrapper itself is returned.
	 */
	private static Application getApplicationFromContext(FacesContext context) {
		 Application app = context.getApplication();
		// Unwrap the Application held by the WildFly Weld wrapper
		if (app.getClass().getName().equals("org.jboss.as.jsf.injection.weld.WeldApplication")) {
			log.debug("Application class detected as Wrapper: \"org.jboss.as.jsf.injection.weld.WeldApplication\"");
			try {
				Field field = app.getClass().getDeclaredField("application");
				field.setAccessible(true);
				Application innerApp = (Application)field.get(app);
				log.trace("Wrapped Application class: {}", innerApp.getClass().getName());
				app = innerApp;
			} catch (Exception e) {
				log.error(e);
			}
		}
		return app;
	}

	/**
	 * Clears old state first, then rebuilds configuration, then reinitializes beans, so beans are
	 * rebuilt against the new definitions.
	 */
	private static void reload(Application app, JrLifecycle lifecycle, FacesContext context, ServletContext sc,
			JrApplicationAssociate jrApplicationAssociate, ReinitalizableConfigManager rcm,
			ReinitializableBeanManager rbm) {
		if (log.isTraceEnabled()) {
			log.trace("Reload on {} and {} with sc {} and cm {}", new Object[] { MiscUtil.identityToString(lifecycle),
					MiscUtil.identityToString(context), MiscUtil.identityToString(sc), MiscUtil.identityToString(rcm) });
		}

		lifecycle.clearState();
		jrApplicationAssociate.clearState(context);

		rbm.clearState();
		log.trace("Clear done");

		InitFacesContext ifc = null;
		StopWatch sw = log.createStopWatch("FacesConfigReloader.reinitialize");
		// While RELOAD_KEY is active, isReloading returns true.
		MonitorUtil.enter(RELOAD_KEY);
		try {
			// A JrInitFacesContext is made current so that reinitialize runs with this context.
			ifc = new InitFacesContext(sc);
			if (ifc instanceof JrInitFacesContext) {
				((JrInitFacesContext) ifc).setToCurrentInstance();
			}

			// The handler from before the reload is put back after reinitialize, so the rebuilt
			// configuration does not replace it.
			ViewHandler viewHandler = app.getViewHandler(); // Cache the original ViewHandler
			rcm.reinitialize(sc);
			if (viewHandler != null) {
				log.debug("Resetting old view handler: {}", viewHandler.getClass().getName());
				app.setViewHandler(viewHandler);
			}
		} finally {
			// The InitFacesContext is released and RELOAD_KEY exited even when reinitialize
			// throws.
			if (ifc != null) {
				ifc.release();
			}
			MonitorUtil.exit(RELOAD_KEY);
			if (sw != null) {
				sw.stop();
			}
		}
		log.trace("ConfigManager done");

		BeanTracker bt = rbm.getBeanTracker();

		reinitializeBeans(rbm, context, bt.getAllBeans());
		log.trace("Reinitialize done");
	}

	/**
	 * Each bean is reinitialized under its tracked name; a failure is echoed and logged, and the
	 * loop moves on to the next bean.
	 */
	private static void reinitializeBeans(ReinitializableBeanManager rbm, FacesContext context, Map<Object, String> beans) {
		for (Map.Entry<Object, String> entry : beans.entrySet()) {
			String name = entry.getValue();
			Object bean = entry.getKey();
			try {
				rbm.reinitializeBean(name, bean, context);
			} catch (Exception e) {
				log.errorEcho("Could not reinitialize '" + name + "': " + e);
				log.error("Could not reinitialize bean " + MiscUtil.identityToString(bean) + "with name '" + name + "'", e);
			}
		}
	}

	/**
	 * A ServletContext is returned directly and null gives null. Any other object is asked through
	 * reflection for getServletContext(); a non-ServletContext result or any exception yields
	 * null.
	 */
	protected static ServletContext getServletContext(FacesContext context) {
		Object sc = context.getExternalContext().getContext();
		if (sc instanceof ServletContext) {
			return (ServletContext) sc;
		} else if (sc == null) {
			return null;
		}
		try {
			Method m = sc.getClass().getMethod("getServletContext");
			if (m != null) {
				sc = m.invoke(sc);
			}
			if (!(sc instanceof ServletContext)) {
				return null;
			}

			return (ServletContext) sc;
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * True only during the reinitialize phase of reload, not during clearing or bean
	 * reinitialization.
	 */
	public static boolean isReloading() {
		return MonitorUtil.isActive(RELOAD_KEY);
	}

	public static void setServletContext(RebelServletContext servletContext) {
		FacesConfigReloader.servletContext.set(servletContext);
	}

	/**
	 * Rewrites curretPaths in place. Example: diff holds file:/app/classes/META-INF/y.xml, and url
	 * is file:/app/classes/META-INF/x.xml with prefix META-INF/. The base becomes
	 * file:/app/classes/ and the relative path /META-INF/y.xml. If the context resolves that path
	 * to another URL, the entry is swapped for it.
	 */
	public static void replaceRebelPaths(Set<URL> oldPaths, Set<URL> curretPaths, String prefix, URL url) {
		RebelServletContext sc = servletContext.get();
		Set<URL> diff = new HashSet<URL>(curretPaths);
		diff.removeAll(oldPaths);
		// Nothing to do when no paths are new or no context is bound to this thread.
		if (diff.size() == 0 || sc == null) {
			return;
		}
		try {
			String urlString = url.toExternalForm();
			// The base is everything before the last occurrence of prefix; without one, no paths
			// are rewritten.
			int p = urlString.lastIndexOf(prefix);
			if (p == -1) {
				return;
			}
			urlString = urlString.substring(0, p);
			Map<URL, String> map = new HashMap<URL, String>();
			for (URL u : diff) {
				String newPath = u.toExternalForm();
				String relativePath = "/" + newPath.substring(urlString.length());
				log.trace("Found relative path: {}", relativePath);
				map.put(u, relativePath);
			}
			for (Map.Entry<URL, String> e : map.entrySet()) {
				URL newUrl = sc.getResource(e.getValue());
				if (newUrl != null && !e.getKey().equals(newUrl)) {
					log.info("Replaced {} with {}", e.getKey(), newUrl);
					curretPaths.remove(e.getKey());
					curretPaths.add(newUrl);
				}
			}
		} catch (Exception e) {
			log.error("Error while proccessing '" + url + "'", e);
		}
	}

	/**
	 * A later call with the same loader, prefix and suffix overwrites the earlier array.
	 */
	public static void recordScanResults(ClassLoader cl, String prefix, String suffix, URL[] urls) {
		synchronized (scanResults) {
			Map<String, URL[]> u = scanResults.get(cl);
			if (u == null) {
				u = new HashMap<String, URL[]>();
				scanResults.put(cl, u);
			}
			u.put(prefix + "&" + suffix, urls);
		}
	}

	/**
	 * Returns null when nothing was recorded for this loader or key.
	 */
	public static URL[] getScanResults(ClassLoader cl, String prefix, String suffix) {
		synchronized (scanResults) {
			Map<String, URL[]> u = scanResults.get(cl);
			if (u != null) {
				return u.get(prefix + "&" + suffix);
			}
			return null;
		}
	}
}
