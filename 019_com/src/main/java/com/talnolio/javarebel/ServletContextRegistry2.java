/*
 * Keeps one ServletResourceSource per servlet context, built from the context's own rebel.xml,
 * from extra configs added through registerUrlResources, and from dependent contexts added through
 * addDependencyResources. Registration collects those configs in that order, builds one subsource
 * per config, and stores their composite under the context. Any change to the extra configs or
 * dependencies goes through refreshContext, which drops the stored source and registers the
 * context again from scratch. Every map is a synchronized WeakHashMap keyed by context, so entries
 * disappear once a context is garbage collected. List values are created and changed only while
 * holding their map's lock.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ServletContextRegistry2 {

	private static final RebelLogger LOG = RebelLogger.getInstance("Core");

	/**
	 * Holds the outcome of the last registration. A context has no entry when none of its configs
	 * produced a subsource.
	 */
	private static final Map<RebelServletContext, ServletResourceSource> sourcesByContext = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, ServletResourceSource>());
	/**
	 * Dependents are held through WeakReference so a dependent is not kept alive by another
	 * context's list. Cleared references are skipped in collectConfigs and pruned in
	 * removeDependency.
	 */
	private static final Map<RebelServletContext, List<WeakReference<RebelServletContext>>> additionalContexts = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<WeakReference<RebelServletContext>>>());
	/**
	 * Keyed by the dependent context itself, so a context registered as a dependency of several
	 * contexts keeps only the last mount point given.
	 */
	private static final Map<RebelServletContext, String> additionalContextPaths = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, String>());
	/**
	 * Extra configs per context, kept in the order they were added; collectConfigs places them
	 * after the context's own rebel.xml.
	 */
	private static final Map<RebelServletContext, List<ResourceConf>> additionalResources = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<ResourceConf>>());

	/**
	 * Looks for rebel.xml config in the servlet context (typically webapp) and
	 * constructs a source with the configured resources.
	 */
	public static void registerServletContext(RebelServletContext context) {
		logRegistration(context);

		// Configs are collected again on every call, so a refresh reflects the current rebel.xml
		// and the current dependency lists.
		ResourceConf[] configs = collectConfigs(context);
		// With no configs nothing is stored. Because refreshContext removes the old source first,
		// a refresh that finds nothing leaves the context without a source.
		if (configs.length > 0) {
			attachSources(configs, context);
		}
	}

	/**
	 * Load configuration for servlet context. Method only returns an object if a rebel.xml has been found.
	 * 
	 * @param context servlet context to load config from
	 * @return rebel.xml configuration or null;
	 */
	private static ResourceConf loadRebelXmlConfig(RebelServletContext context) {
		// Null here means no rebel.xml was found for the context.
		RebelXmlConfig rebelXml = RebelXmlLoader.fromServletContext(context);

		if (rebelXml == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("No 'rebel.xml' found by Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "'");
			}
			return null;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Found the following 'rebel.xml' by Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "': " + rebelXml);
		}

		return rebelXml.getConfig();
	}

	/**
	 * Adds the web resources of the second servlet context into the first
	 * servlet context.
	 */
	public static void addDependencyResources(RebelServletContext thisCtx, RebelServletContext otherCtx, String mountPoint) {
		// The dependency is recorded only when the other context has a rebel.xml with a web config
		// at the mount point; otherwise the call changes nothing.
		ResourceConf dependentDependencies = loadRebelXmlConfig(otherCtx);
		if (dependentDependencies == null) return;

		// The forMountPoint result is used only for this test. collectConfigs derives the mapped
		// config again from the stored mount point.
		if (dependentDependencies.forMountPoint(mountPoint).getWebConfig() == null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("No 'rebel.xml' web resource found by Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(otherCtx) + "' for dependency");
			}
			return;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Registering additional resources for Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(thisCtx) + "' from Servlet Context '"
					+ org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(otherCtx) + "'");
		}
		synchronized (additionalContexts) {
			// Check-then-put happens under the map lock so concurrent calls for the same context
			// share one list. Duplicates are not checked, so adding the same dependent twice
			// stores two references.
			List contexts = additionalContexts.get(thisCtx);
			if (contexts == null) {
				contexts = new ArrayList();
				additionalContexts.put(thisCtx, contexts);
			}
			contexts.add(new WeakReference<RebelServletContext>(otherCtx));
		}

		// The mount point is stored before the refresh so that collectConfigs can map the
		// dependent's config to it.
		additionalContextPaths.put(otherCtx, mountPoint);
		refreshContext(thisCtx);
	}

	private static Resource resolveResource(URL url, String path) {
		if (url == null) {
			return null;
		}
		try {
			// A file URL to a regular file is treated as an archive and rewritten to its jar root.
			// For example, file:/lib/x.jar becomes jar:file:/lib/x.jar!/, and rebel.xml then
			// resolves to jar:file:/lib/x.jar!/rebel.xml. Other URLs are resolved as given.
			if (ResourceUtils.isFileURL(url)) {
				File archive = ResourceUtils.getFile(url);
				if (archive.isFile()) {
					url = new URL("jar:" + archive.toURI().toURL() + "!/");
				}
			}
			URL rebelUrl = new URL(url, path);
			if (!RebelJarUtil.urlResourceExists(rebelUrl)) {
				return null;
			}
			return ResourceUtil.asResource(rebelUrl);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private static boolean hasMetaInfResources(URL url) {
		try {
			// Uses the same archive-to-jar-root rewrite as resolveResource, then checks for a
			// META-INF/resources/ entry.
			if (ResourceUtils.isFileURL(url)) {
				File archive = ResourceUtils.getFile(url);
				if (archive.isFile()) {
					url = new URL("jar:" + archive.toURI().toURL() + "!/");
				}
			}
			URL metaInfResourcesDir = new URL(url, "META-INF/resources/");
			return RebelJarUtil.urlResourceExists(metaInfResourcesDir);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Adds the web resources at the given url into the servlet context.
	 */
	public static void registerUrlResources(RebelServletContext thisCtx, URL url) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Registering additional resources for Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(thisCtx) + "' from '" + url + "'");
		}
		ResourceConf conf = null;
		// When remoting is enabled, rebel-remote.xml is read in place of rebel.xml.
		String rebelXmlName = RemotingPlugin.isEnabled() ? "rebel-remote.xml" : RebelXmlConfig.REBEL_XML_NAME;
		Resource rebelXmlResource = resolveResource(url, rebelXmlName);
		if (rebelXmlResource != null) {
			RebelXmlConfig config = RebelXmlLoader.fromResource(rebelXmlResource);
			if (config != null) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Found the following additional resources from 'rebel.xml' by Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(thisCtx) + "': " + config);
				}
				conf = config.getConfig();
			}
		}

		// Return if there was not rebel.xml resource and there
		// was not META-INF/resources entry.
		if (url != null && conf == null && !hasMetaInfResources(url)) {
			// Reached only for a non-null URL with neither a readable config nor
			// META-INF/resources. A null URL always skips this branch.
			if (LOG.isInfoEnabled()) {
				LOG.info("No additional resources found for Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(thisCtx) + "' from '" + url + "'");
			}
			return;
		}

		// create "empty" config
		if (conf == null) {
			// This covers a URL that has META-INF/resources but no config, and also a null URL. In
			// both cases a ResourceConf with all four arguments null is added.
			conf = new ResourceConf(null, null, null, null);
		}

		// The config is appended before the refresh so the rebuilt source includes it.
		addResourceConfig(thisCtx, conf);
		refreshContext(thisCtx);
	}

	private static void addResourceConfig(RebelServletContext thisCtx, ResourceConf conf) {
		// Check-then-create is done under the map lock for the same reason as in
		// addDependencyResources.
		synchronized (additionalResources) {
			List resources = additionalResources.get(thisCtx);
			if (resources == null) {
				resources = new LinkedList();
				additionalResources.put(thisCtx, resources);
			}
			resources.add(conf);
		}
	}

	/**
	 * Removes the given context dependency from the servlet context.
	 */
	public static void removeDependency(RebelServletContext thisCtx, RebelServletContext removedCtx) {
		boolean removed = false;

		// The same pass also prunes references whose context has been collected. removedCtx must
		// be non-null whenever the list holds a live reference, because equals is called on it.
		// The mount point stored for the removed context is left in place.
		synchronized (additionalContexts) {
			List contexts = additionalContexts.get(thisCtx);
			if (contexts != null) {
				for (Iterator iter = contexts.iterator(); iter.hasNext();) {
					WeakReference refToRemovedCtx = (WeakReference) iter.next();
					if (refToRemovedCtx.get() == null || removedCtx.equals(refToRemovedCtx.get())) {
						iter.remove();
						removed = true;
					}
				}

			}
		}
		// The rebuild happens only when something was actually removed, including references that
		// had already been cleared.
		if (removed) refreshContext(thisCtx);
	}

	private static void refreshContext(RebelServletContext context) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Refreshing Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "'");
		}

		// Removing the entry before registering ensures that a registration producing no sources
		// does not leave a stale source behind.
		sourcesByContext.remove(context);
		registerServletContext(context);
	}

	private static void logRegistration(RebelServletContext context) {
		if (LOG.isInfoEnabled()) {
			String real = null;
			// The enter call is paired with exit in finally. Any Throwable from the container is
			// swallowed so that logging can never break registration.
			ClassLoadingGuard.enter();
			try {
				real = context.getRealPath("/");
			} catch (Throwable e) {
				// either not set or failed.
			} finally {
				ClassLoadingGuard.exit();
			}

			String toString = null;
			try {
				toString = context.toString();
			} catch (Throwable e) {
				// toString failed, log without it.
			}
			LOG.info("Registering Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "' [" + real + "] (" + toString + ")");
		}
	}

	/**
	 * Removes the web app from the registry.
	 */
	public static void unregisterServletContext(RebelServletContext context) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Unregistering Servlet Context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "'");
		}
		// Only the source and the remoting state are dropped. Extra configs, dependency lists and
		// mount points stay until the context is garbage collected.
		sourcesByContext.remove(context);
		RemotingManagerAccessor.getRemotingManager().removeContext(context);
	}

	/**
	 * Gets the source of the given app.
	 */
	public static ServletResourceSource getSource(RebelServletContext context) {
		return sourcesByContext.get(context);
	}

	/**
	 * Tells "registered with sources" apart from "no source", which getSource alone reports as
	 * null in both cases.
	 */
	public static boolean hasSource(RebelServletContext context) {
		return sourcesByContext.containsKey(context);
	}

	private static ResourceConf[] collectConfigs(RebelServletContext context) {
		// Collect the list of configs from this servlet context and dependent servlet contexts
		List<ResourceConf> lst = new ArrayList<ResourceConf>();

		// The context's own resources come first
		ResourceConf ownConf = loadRebelXmlConfig(context);
		// The resulting order is: the context's own rebel.xml, then the extra configs in insertion
		// order, then the dependents in registration order.
		if (ownConf != null) {
			lst.add(ownConf);
		}

		synchronized (additionalResources) {
			List ownAdditionalResources = additionalResources.get(context);
			if(ownAdditionalResources != null) {
				// add additional resources from servlet context registration
				lst.addAll(ownAdditionalResources);
			}
		}

		// The dependent contexts' resources come last, mapped to their mount points
		List dependentContexts = null;
		synchronized (additionalContexts) {
			List l = additionalContexts.get(context);
			// The list is copied under the lock so that the rebel.xml loading below runs without
			// holding it.
			dependentContexts = (l == null ? null : new ArrayList(l));			
		}
		if (dependentContexts != null) {
			for (Iterator iter = dependentContexts.iterator(); iter.hasNext();) {
				WeakReference ref = (WeakReference) iter.next();
				RebelServletContext dependent = (RebelServletContext) ref.get();
				if (dependent == null) continue;
				ResourceConf conf = loadRebelXmlConfig(dependent);
				if (conf != null) {
					// Each dependent's config is remapped to its mount point from
					// additionalContextPaths.
					conf = conf.forMountPoint(additionalContextPaths.get(dependent));
					lst.add(conf);
				}
			}
		}
		
		return lst.toArray(new ResourceConf[lst.size()]);
	}

	/**
	 * Builds a source for the given configuration and attaches to the context.
	 */
	private static void attachSources(ResourceConf[] configs, RebelServletContext context) {
		// Each config gets its own SourceBuilder. The builder's subsource may be null and is then
		// skipped, but the remoting manager is configured for every config regardless.
		if (configs == null || configs.length == 0){
			return;
		}

		// Gather the subsources for the composite source
		boolean servletResourcesMayExist = false;
		List list = new ArrayList();
		for (int i = 0; i < configs.length; i++) {
			ResourceConf conf = configs[i];
			SourceBuilder builder = SourceBuilder.forConfig(conf);
			ResourceSource3 src = builder.buildSource();
			if (src != null) list.add(src);
			servletResourcesMayExist |= builder.mayHaveServletResources();
			
			RemotingManagerAccessor.getRemotingManager().configureContext(context, conf);
		}

		// The context's own resources are added after all configured subsources, and only if at
		// least one builder reported possible servlet resources and at least one subsource exists.
		if (servletResourcesMayExist && !list.isEmpty()) {
			// Also serve the resources of the servlet context itself
			list.add(new ServletContextSource(context));
		}

		if (!list.isEmpty()) {
			// The probe result decides whether ServletResourceSource may fall back to getPathOf
			// for unmapped real paths.
			boolean enableRealPathFallback = isRealPathSupported(context);
			ServletResourceSource src = new ServletResourceSource(CompositeSource.of(list), enableRealPathFallback);
			sourcesByContext.put(context, src);

			if (LOG.isInfoEnabled()) {
				LOG.info("Servlet context '" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(context) + "' attached to the source '" + src + "'.");
			}
		}
	}

	private static boolean isRealPathSupported(RebelServletContext context) {
		// Probes whether the container resolves real paths for a nonexistent resource.
		String existingRealPath = null;
		ClassLoadingGuard.enter();
		try {
			// Returns true only if the container returns a non-null real path for a path that is
			// not expected to exist. Exceptions count as false, and the call is wrapped in
			// ClassLoadingGuard like logRegistration.
			existingRealPath = context.getRealPath("/__nonexistent__");
		} catch (Throwable e) {
			// either not set or failed.
		} finally {
			ClassLoadingGuard.exit();
		}
		return existingRealPath != null;
	}

}
