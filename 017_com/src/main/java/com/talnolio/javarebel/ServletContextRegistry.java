/*
 * Keeps, per servlet context, a resource source built from its configuration, plus the extra
 * configurations and dependency contexts that feed into it. register gathers the context's own
 * config, its extra configs and the prefixed mapping of each live dependency, then stores one
 * composite source. addDependency, removeDependency and registerFromUrl change those inputs and
 * rebuild through refresh, which drops the stored source and registers the context again. Every
 * map is a synchronized weak-key map, so entries go away once a context is otherwise unreachable.
 * Read-modify-write steps lock the map itself.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ServletContextRegistry {

	private static final RebelLogger logger = RebelLogger.getInstance("Core");

	/**
	 * Maps a context to its ServletResourceSource2. An entry is written only when attachSources
	 * builds at least one source.
	 */
	private static final Map sources = 
		Collections.synchronizedMap(new WeakHashMap());

	/** 
	 * Servlet contexts that a servlet context depends on, held as weak
	 * references, used to build up the source for that servlet context.
	 */
	private static final Map listeners = 
		Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Keyed by the dependency alone. Adding the same dependency again with another prefix replaces
	 * the prefix for every context that depends on it.
	 */
	private static final Map dependencyPaths = 
		Collections.synchronizedMap(new WeakHashMap());

	/** 
	 * Config data registered for a servlet context in addition to its own
	 * configuration file.
	 */
	private static final Map extraConfigs = 
		Collections.synchronizedMap(new WeakHashMap());

	public static void register(RebelServletContext servletContext) {
		logRegistration(servletContext);
		RebelConfigData[] configs = ServletContextRegistry.collectConfigs(servletContext);
		// When nothing is collected, nothing new is stored.
		if (configs.length > 0) {
			ServletContextRegistry.attachSources(configs, servletContext);
		}
	}

	/**
	 * Returns null when no configuration file is found for the context, which callers treat as no
	 * contribution.
	 */
	private static RebelConfigData loadConfig(RebelServletContext servletContext) {
		RebelConfiguration c = ConfigLoader.loadServletConfiguration(servletContext);
		String suffix = configFileName();
		if (c == null) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer().append("No '").append(suffix).append("' found by Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("'").toString());
			}
			return null;
		}
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer().append("Found the following '").append(suffix).append("' by Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("': ").append(c).toString());
		}
		return c.getData();
	}

	public static void addDependency(RebelServletContext servletContext, RebelServletContext dependency, 
			String pathPrefix) {
		// A dependency without a configuration, or without web resources for pathPrefix, is not
		// recorded at all.
		RebelConfigData dependencyConfig = loadConfig(dependency);
		if (dependencyConfig == null) {
			return;
		}
		if (dependencyConfig.getMapping(pathPrefix).getWebResources() == null) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer().append("No '").append(configFileName()).append("' web resource found by Servlet Context '").append(RebelJarUtil.identityToString(dependency)).append("' for dependency").toString());
			}
			return;
		}
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer().append("Registering additional resources for Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("' from Servlet Context '").append(RebelJarUtil.identityToString(dependency)).append("'").toString());
		}
		// Creating the list under the map's lock keeps two concurrent callers from each installing
		// a list for the same context. The weak reference does not keep the dependency alive.
		synchronized (listeners) {
			List refs = (List) listeners.get(servletContext);
			if (refs == null) {
				refs = new ArrayList();
				listeners.put(servletContext, refs);
			}
			refs.add(new WeakReference(dependency));
		}
		// The prefix is stored before refresh because collectConfigs reads it while rebuilding.
		dependencyPaths.put(dependency, pathPrefix);
		ServletContextRegistry.refresh(servletContext);
	}

	private static Resource findResource(URL url, String path) {
		if (url == null) {
			return null;
		}
		URL resrcUrl = null;
		try {
			if (ResourceUtils.isFileURL(url)) {
				File file = ResourceUtils.getFile(url);
				if (file.isFile()) {
					url = new URL(new StringBuffer().append("jar:").append(file.toURI().toURL()).append("!/").toString());
				}
			}
			resrcUrl = new URL(url, path);
		} catch (MalformedURLException e) {
			return null;
		}
		if (!RebelJarUtil.urlResourceExists(resrcUrl)) {
			return null;
		}
		return ResourceUtil.asResource(resrcUrl);
	}

	private static boolean hasMetaInfResources(URL url) {
		// Uses the same archive rewrite as findResource, then checks for a META-INF/resources/
		// entry.
		URL resrcUrl = null;
		try {
			if (ResourceUtils.isFileURL(url)) {
				File file = ResourceUtils.getFile(url);
				if (file.isFile()) {
					url = new URL(new StringBuffer().append("jar:").append(file.toURI().toURL()).append("!/").toString());
				}
			}
			resrcUrl = new URL(url, "META-INF/resources/");
		} catch (MalformedURLException e) {
			return false;
		}
		return RebelJarUtil.urlResourceExists(resrcUrl);
	}

	/** 
	 * Registers the configuration found at the given URL for the servlet context.
	 */
	public static void registerFromUrl(RebelServletContext servletContext, URL url) {
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer().append("Registering additional resources for Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("' from '").append(url).append("'").toString());
		}
		RebelConfigData c = null;
		Resource resource = findResource(url, configFileName());
		boolean refresh = false;
		if (resource != null) {
			RebelConfiguration config = ConfigLoader.loadConfiguration(resource);
			if (config != null) {
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuffer().append("Found the following additional resources from '").append(configFileName()).append("' by Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("': ").append(config).toString());
				}
				c = config.getData();
			}
		} else if (url != null && "file".equals(url.getProtocol())) {
			File fileUrl = ResourceUtil.getFileFromURL(url);
			File webInfo = new File(fileUrl, "META-INF");
			if (new File(webInfo, "resources").exists()) {
				DirResourceRoot sourceRoot = new DirResourceRoot(fileUrl.getAbsolutePath(), null, null);
				PathMapping path = new PathMapping("/META-INF/resources", new ResourceRoot[]{sourceRoot}, true);
				final RebelConfigData resolverConfig = new RebelConfigData(null, null, null, new PathMapping[]{path});
				if (ServletContextRegistry.addConfig(servletContext, resolverConfig)) {
					refresh = true;
				}
			}
		}

		// A null URL never takes this exit and ends up registering the empty config below.
		if (url != null && c == null && !refresh && !ServletContextRegistry.hasMetaInfResources(url)) {
			// There is no meta-inf/resources
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer().append("No additional resources found for Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("' from '").append(url).append("'").toString());
			}
			return;
		}
		if (c != null) {
			// addConfig returns true only when the config is new to the context's set, so a
			// rebuild runs only when something changed.
			if (ServletContextRegistry.addConfig(servletContext, c)) {
				refresh = true;
			}
			ResourceRoot[] roots = c.getRoots();
			if (roots != null) {
				// The config's roots are also mapped under /META-INF/resources
				PathMapping path = new PathMapping("/META-INF/resources", roots, true);
				RebelConfigData resolverConfig = new RebelConfigData(null, null, null, new PathMapping[]{path});
				if (ServletContextRegistry.addConfig(servletContext, resolverConfig)) {
					refresh = true;
				}
			}
		} else {
			// No config found: an empty config is registered
			RebelConfigData resolverConfig = new RebelConfigData(null, null, null, null);
			if (ServletContextRegistry.addConfig(servletContext, resolverConfig)) {
				refresh = true;
			}
		}
		if (refresh) {
			ServletContextRegistry.refresh(servletContext);
		}
	}

	private static String configFileName() {
		return RemoteMode.isRemotingEnabled() ? "rebel-remote.xml" : "rebel.xml";
	}

	/**
	 * The LinkedHashSet keeps insertion order, which collectConfigs preserves after the context's
	 * own config. Adding an equal config again returns false.
	 */
	private static boolean addConfig(RebelServletContext servletContext, RebelConfigData resolverConfig) {
		boolean refresh = false;
		synchronized (extraConfigs) {
			Collection configs = (Collection) extraConfigs.get(servletContext);
			if (configs == null) {
				configs = new LinkedHashSet();
				extraConfigs.put(servletContext, configs);
			}
			refresh |= configs.add(resolverConfig);
		}
		return refresh;
	}

	public static void removeDependency(RebelServletContext servletContext, RebelServletContext dependency) {
		boolean refresh = false;
		synchronized (listeners) {
			List refs = (List) listeners.get(servletContext);
			if (refs != null) {
				for (Iterator i = refs.iterator(); i.hasNext();) {
					WeakReference ref = (WeakReference) i.next();
					// Cleared references are removed as well
					if (ref.get() == null || dependency.equals(ref.get())) {
						i.remove();
						refresh = true;
					}
				}
			}
		}
		// A rebuild runs whenever any entry was removed, even if only cleared references went. The
		// dependencyPaths entry stays in place.
		if (refresh) {
			ServletContextRegistry.refresh(servletContext);
		}
	}

	private static void refresh(RebelServletContext servletContext) {
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer().append("Refreshing Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("'").toString());
		}
		// Removing the entry first matters. register stores a source only when some config yields
		// one, so without this step a context that lost all its configs would keep its old source.
		sources.remove(servletContext);
		ServletContextRegistry.register(servletContext);
	}

	private static void logRegistration(RebelServletContext servletContext) {
		if (logger.isInfoEnabled()) {
			String pathName = null;
			// Each guarded call is wrapped in enter and exit, with exit in finally to keep the
			// pair balanced. A failing getRealPath or toString is logged as null.
			ScopeMonitor.enter();
			try {
				pathName = servletContext.getRealPath("/");
			} catch (Throwable e) {
			} finally {
				ScopeMonitor.exit();
			}
			String realPath = null;
			try {
				realPath = servletContext.toString();
			} catch (Throwable e) {
			}
			logger.info(new StringBuffer().append("Registering Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("' [").append(pathName).append("] (").append(realPath).append(")").toString());
		}
	}

	public static void unregister(RebelServletContext servletContext) {
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuffer().append("Unregistering Servlet Context '").append(RebelJarUtil.identityToString(servletContext)).append("'").toString());
		}
		// Only the stored source and the remoting registration are dropped. Extra configs and
		// dependency links remain, so a later register rebuilds from them.
		sources.remove(servletContext);
		RemotingManagers.getManager().unregister(servletContext);
	}

	public static ServletResourceSource2 getSource(RebelServletContext servletContext) {
		return (ServletResourceSource2) sources.get(servletContext);
	}

	public static boolean isRegistered(RebelServletContext servletContext) {
		return sources.containsKey(servletContext);
	}

	/**
	 * Configs are ordered as the context's own config, then extra configs in insertion order, then
	 * each live dependency's config mapped by its stored prefix.
	 */
	private static RebelConfigData[] collectConfigs(RebelServletContext servletContext) {
		List configs = new ArrayList();

		RebelConfigData localConfig = ServletContextRegistry.loadConfig(servletContext);
		if (localConfig != null) {
			configs.add(localConfig);
		}

		synchronized (extraConfigs) {
			Collection dynamicConfigs = (Collection) extraConfigs.get(servletContext);
			if (dynamicConfigs != null) {
				configs.addAll(dynamicConfigs);
			}
		}

		// Find dependencies and config them too.
		List refs = null;
		synchronized (listeners) {
			List list = (List) listeners.get(servletContext);
			// The list is copied under the lock so that loadConfig runs on the dependencies
			// without holding it. Cleared references are skipped here and are only removed by
			// removeDependency.
			refs = list == null ? null : new ArrayList(list);
		}
		if (refs != null) {
			for (Iterator i = refs.iterator(); i.hasNext();) {
				WeakReference ref = (WeakReference) i.next();
				RebelServletContext dependency = (RebelServletContext) ref.get();
				if (dependency == null) {
					continue; // Skip and let it be removed later
				}
				RebelConfigData dependencyConfig = ServletContextRegistry.loadConfig(dependency);
				if (dependencyConfig != null) {
					String pathPrefix = (String) dependencyPaths.get(dependency);
					configs.add(dependencyConfig.getMapping(pathPrefix));
				}
			}
		}

		return (RebelConfigData[]) configs.toArray(new RebelConfigData[configs.size()]);
	}

	private static void attachSources(RebelConfigData[] configs, RebelServletContext servletContext) {
		if (configs == null || configs.length == 0) {
			return;
		}
		boolean needsContext = false;
		List sourceList = new ArrayList();
		for (int i = 0; i < configs.length; i++) {
			RebelConfigData config = configs[i];
			// Each config yields at most one source. Every config, even one without a source, is
			// registered with the remoting manager for this context.
			RebelXmlSourceFactory factory = RebelXmlSourceFactory.create(config);
			VirtualResourceSource source = factory.getSource();
			if (source != null) {
				sourceList.add(source);
			}
			needsContext |= factory.needsServletContext();
			RemotingManagers.getManager().register(servletContext, config);
		}
		RebelPermissions.add(sourceList);
		// The context's own resources are added last, and only when some config asked for them and
		// at least one other source exists.
		if (needsContext && !sourceList.isEmpty()) {
			sourceList.add(new ServletResourceSource(servletContext));
		}
		// When no config yields a source, nothing is stored.
		if (!sourceList.isEmpty()) {
			boolean hasRealPath = hasRealPath(servletContext);
			ServletResourceSource2 servletResourceSource = new ServletResourceSource2(CompositeSource.of(sourceList), hasRealPath);
			sources.put(servletContext, servletResourceSource);
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuffer().append("Servlet context '").append(RebelJarUtil.identityToString(servletContext)).append("' attached to the source '").append(servletResourceSource).append("'.").toString());
			}
		}
	}

	/**
	 * Returns true when the container gives a non-null real path for a made-up name. A Throwable
	 * counts as no real path.
	 */
	private static boolean hasRealPath(RebelServletContext servletContext) {
		String pathName = null;
		ScopeMonitor.enter();
		try {
			pathName = servletContext.getRealPath("/__nonexistent__");
		} catch (Throwable e) {
			// ignore
		} finally {
			ScopeMonitor.exit();
		}
		return pathName != null;
	}

}
