/*
 * Serves class and resource lookups for one class loader by wrapping a RebelClassLoader2 and
 * layering sources: the loader's own findUrl/findResources, a plugin-provided local source, and an
 * active source rebuilt through RuntimeResourceSourceBuilder. Lookups first call
 * ensureInitialized, which runs initRebelSource through InitializationState. Class lookups also
 * call ensurePluginsInitialized, which collects and starts plugins while other threads poll until
 * it finishes. Configuration setters copy the current state into a builder, change one setting and
 * publish a newly built active source. Bytes supplied at runtime go into a separate in-memory
 * source.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class ClassLoaderRebelSource implements RebelSettings {
	/**
	 * Polling step and total wait for ensurePluginsInitialized: 30000 / 50 allows at most 600
	 * sleeps before a timeout is logged.
	 */
	private static final int MIN_WAIT_INTERVAL_MS = 50;
	private static final int WAIT_TIMEOUT_MS = 30000;
	/**
	 * Above this many URLs, getResources logs only the count unless trace logging is on.
	 */
	private static final int MAX_LOGGED_URLS = 10;

	final static CoreLogger LOG = CoreLogger.getInstance("Core");
	private final static Configuration CONFIGURATION = ConfigurationFactory.getInstance();

	/**
	 * Parsed configurations are keyed by the external form of their URL and wrapped in a
	 * synchronized map so concurrent get and put calls share one lock.
	 */
	private final Map<String, RebelConfig3> resourceCache = Collections.synchronizedMap(new HashMap<String, RebelConfig3>());
	private final RebelClassLoader2 parentLoader;
	final String sourceName;

	private final InMemoryResourceSource byteCodeSource;
	private final GuardedClassResourceSource classResourceSource;
	/**
	 * Replaced as a whole by setState, not changed in place; volatile so a rebuilt source is
	 * visible to other threads without locking.
	 */
	private volatile RuntimeResourceSource activeSource;
	/**
	 * Starts as a wrapper around null and is replaced with the plugin resources once
	 * initializePlugins runs.
	 */
	private volatile ResourceSource localSource;
	/**
	 * Obtained once per instance; hasDefaultSource reports whether it is null.
	 */
	private final ResourceSource defaultSource = OverrideSourceFactory.getOverrideSource();
	/**
	 * Receives this instance as owner, which it reads only for the source name in log messages.
	 */
	private final InitializationState initState = new InitializationState(this);

	public ClassLoaderRebelSource(RebelClassLoader2 parentLoader, ClassResourceSource classResourceSource) {
		this.parentLoader = parentLoader;
		this.sourceName = parentLoader.getName();
		this.byteCodeSource = new InMemoryResourceSource(sourceName);
		this.classResourceSource = new GuardedClassResourceSource(classResourceSource);
		// activeSource is still null here, so getState returns a builder holding only the native
		// source, the guarded class source and the runtime. This call must therefore follow the
		// assignment of classResourceSource.
		this.activeSource = getState().build();
		this.localSource = new NullSafeResourceSource(null);
		
		// Compares the unwrapped constructor argument, not the guarded field, with the loader, and
		// logs only when a separate native source was supplied.
		if (LOG.isInfoEnabled() && !classResourceSource.equals(this.getClassLoader())) {
			LOG.info(sourceName + " is using native source " + classResourceSource);
		}
	}

	public RebelConfig3 getCached(URL path) {
		// Entries are keyed by text, so two URL objects with the same external form share one
		// entry.
		return resourceCache.get(path.toExternalForm());
	}

	public void putCached(URL path, RebelConfig3 config) {
		// Null arguments are ignored rather than stored.
		if (path == null || config == null) return;
		resourceCache.put(path.toExternalForm(), config);
	}

	public void reset() {
		// Idle states go back to uninitialized at once so the next lookup reinitializes. If a
		// phase is running, the reset is applied when that phase finishes.
		initState.cancelInit();
	}

	public void disable() {
		// Once disabled, tryBeginInit and tryBeginPlugins return false and cancelInit leaves the
		// state alone.
		initState.disable();
	}

	/**
	 * Logs loader details, attaches resource handling, registers this source's rebel sources with
	 * WeakSourceRegistry and then initializes the parent loader. The timer stops even if a step
	 * throws.
	 */
	private void initRebelSource() {
		PerfTimer timer = PerfTimer.createStopWatch("initializeRebelSource");

		try {
			logLoaderInfo(getClassLoader());

			try {

				// Attachment failures are logged and swallowed, so registration and parent
				// initialization still run.
				ClassLoaderAttacher.attach(this);
			} catch (Throwable t) {
				LOG.errorEcho("Error occured while initializing resource handling", t);
			}

			// addSources calls getRebelSources, which re-enters ensureInitialized. This thread is
			// already registered as initializing, so tryBeginInit returns false and no recursion
			// happens.
			WeakSourceRegistry.addSources(this);
			parentLoader.initialize();
		} finally {
			if (timer != null) {
				timer.stop();
			}
		}
	}

	private void initializePlugins() {
		PerfTimer timer = PerfTimer.createStopWatch("initializePlugins");
		
		try {
			ClassLoader cl = this.getClassLoader();
			PluginLoadResult res = PluginManager.collectPlugins(cl, classResourceSource);
			// The local source is replaced before the plugins are started, so plugin resources are
			// already in place when startPlugins runs.
			localSource = new NullSafeResourceSource(res.resources);
			PluginManager.startPlugins(cl, res.classNames);
		} finally {
			if (timer != null) {
				timer.stop();
			}
		}
	}

	private void ensureInitialized() {
		// tryBeginInit also returns true for a second thread that arrives during initialization,
		// so that thread runs initRebelSource too instead of waiting.
		if (initState.tryBeginInit()) {
			initRebelSource();
			initState.finishInit();
		}
	}

	private void ensurePluginsInitialized() {
		// Only the thread that moves the state from initialized to plugins-initializing runs
		// plugin setup.
		if (initState.tryBeginPlugins()) {
			try {
				LOG.debug("Thread {} on {} started to initialize plugins",
					Thread.currentThread().getName(), RebelUtils.identityToString(getClassLoader()));

				if (InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled(getClassLoader())) {
					// Returning here still runs finishPlugins in the finally block, but it skips
					// both the manifest logging and the wait loop.
					return;
				}
				
				initializePlugins();
			} finally {
				initState.finishPlugins();
			}
			
			UsageStats.logManifests(getClassLoader());
		}
		
		// Other threads poll every 50 ms while another thread runs plugin setup, and log a timeout
		// error after 600 polls (30 s). A sleep that throws is not counted toward the limit.
		if (initState.isBlockedByOtherThread()) {
			int n = 0;
			int t = WAIT_TIMEOUT_MS / MIN_WAIT_INTERVAL_MS;
			
			do {
				if (!initState.isBlockedByOtherThread()) break;

				try {
					LOG.info("Thread {} is waiting for {} to be initialized",
						Thread.currentThread().getName(), RebelUtils.identityToString(getClassLoader()));

					Thread.sleep(MIN_WAIT_INTERVAL_MS);

					n++;
				} catch (Exception ignored) {}
			} while (n != t);

			if (n == t) {
				LOG.error(new Exception("Timeout when waiting for other plugin to initialize"));
			}
		}
	}

	@Override
	public String toString() {
		return sourceName;
	}

	public ClassLoader getClassLoader() {
		return parentLoader.getClassLoader();
	}

	public RuntimeResourceSourceBuilder getState() {
		// Builds a fresh builder from the fixed native source, class source and runtime, then lets
		// the current active source apply its settings to it. Callers change this copy and publish
		// it with setState.
		RuntimeResourceSourceBuilder builder = new RuntimeResourceSourceBuilder();
		
		builder.setNativeSource(defaultSource);
		builder.setResourceSource(classResourceSource);
		builder.setRuntime(parentLoader);
		
		if (activeSource != null) {
			activeSource.applyTo(builder);
		}
		
		return builder;
	}

	public void setState(RuntimeResourceSourceBuilder builder) {
		activeSource = builder.build();
	}

	public void setListener(ExtendedResourceSource lsnr) {
		RuntimeResourceSourceBuilder builder = getState();
		builder.setRebelSource(lsnr);
		setState(builder);
	}

	public void setExcludes(String[] excludes) {
		RuntimeResourceSourceBuilder builder = getState();
		builder.setExcludedRoots(excludes);
		setState(builder);
	}

	public void setEnabled(boolean value) {
		RuntimeResourceSourceBuilder builder = getState();
		// The flag is stored as the builder's fail-on-missing setting; isEnabled does not read it.
		builder.setFailOnMissing(value);
		setState(builder);
	}

	public GuardedClassResourceSource getConfig() {
		return classResourceSource;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean hasReloadableSources() {
		// These queries force base initialization only, not plugin initialization.
		ensureInitialized();		
		return activeSource.hasRebelSource();
	}

	public boolean hasDefaultSource() {
		ensureInitialized();		
		return defaultSource != null;
	}
	
	public RebelSource[] getRebelSources() {
		ensureInitialized();
		return activeSource.getSources2();
	}

	public Resource findResource(String name) {
		ensureInitialized();		
		return activeSource.getRebelClassResource(name);
	}

	public Resource getClassResource(String name) {
		ensureInitialized();
		// Unlike the other finders, this reads only the plugin-provided local source, after both
		// initialization phases.
		ensurePluginsInitialized();
		
		return ResourceArrays.getClassResource(localSource, name);
	}

	public Resource findClassResource(String name) throws ClassLoadingException {
		return searchClassResource(name, false);
	}

	public Resource findRebelClassResource(String name) throws ClassLoadingException {
		return searchClassResource(name, true);
	}

	private Resource searchClassResource(String name, boolean rebelSourcesOnly) throws ClassLoadingException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(sourceName + " searching for class resource '" + name + "'.");
		}
		
		return lookupClassResource(name, rebelSourcesOnly);
	}

	public void addResource(String name, URL url) {
		// Writes straight into the current active source without running initialization.
		activeSource.addResource(name, url);
	}

	public Resource createResource(String origin, byte[] data) {
		// Resources added here are returned by getCachedClassResource from the same in-memory
		// source.
		return byteCodeSource.addResource(origin, data);
	}

	public Resource getCachedClassResource(String name) {
		return byteCodeSource.getClassResource(name);
	}

	public URL getResourceUrl(String name) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(sourceName + " searching for resource '" + name + "'.");
		}

		// The parent loader's own URL wins. Otherwise the plugin local source is tried, then the
		// active source, with .class names remapped first; the result is null when none has it.
		URL resource = parentLoader.findUrl(name);
		if (resource != null) return resource;

		Resource src = findLocalResource(name);
		
		if (src != null) {
			resource = src.toURL();
			
			if (LOG.isInfoEnabled()) {
				LOG.info(sourceName + " found resource: '" + name + "' from '" + resource + "'.");
			}
		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace(sourceName + " not found resource '" + name + "'.");
			}
		}
		
		return resource;
	}

	public Enumeration<URL> getResources(String name) {
		LOG.trace("{} searching for resources '{}'.", sourceName, name);

		Enumeration e = parentLoader.findResources(name);
		
		// The parent's enumeration is returned whenever it is non-null, even if empty, so local
		// sources are consulted only when it returns null.
		if (e != null) return e;		
		
		Resource[] sources = getLocalResources(name);
		
		Enumeration<URL> urls;
		
		if ((sources != null) && (sources.length > 0)) {
			URL[] resources = new URL[sources.length];
			
			for (int i = 0; i < sources.length; ++i) {
				// Null entries in the combined array leave null slots in the URL array rather than
				// being dropped.
				if (sources[i] != null) {
					resources[i] = sources[i].toURL();
				}
			}
			
			urls = ResourceArrays.toEnumeration(resources);
			
			if (LOG.isInfoEnabled()) {
				// With 12 URLs and info but not trace logging, only "from 12 urls." is logged.
				if ((resources.length > MAX_LOGGED_URLS) && !LOG.isTraceEnabled()) {
					LOG.info(sourceName + " found resources: '" + name + "' from " + resources.length + " urls.");
				} else {
					LOG.info(sourceName + " found resources: '" + name + "' from '" + ArrayUtils.arrayToString(resources) + "'.");
				}
			}
		} else {
			urls = EMPTY_ENUMERATION;
			LOG.trace("{} not found resources '{}'.", sourceName, name);
		}
		
		return urls;
	}

	public Enumeration<URL> getRebelResources(String name) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(sourceName + " searching for rebel resources '" + name + "'.");
		}

		Enumeration e = parentLoader.findResources(name);
		
		if (e != null) return e;
				
		Resource[] sources = getRebelLocalResources(name);
			
		Enumeration<URL> urls;
		
		// Unlike getResources, an empty but non-null array still takes this branch and yields an
		// empty enumeration. The loop expects no null entries.
		if (sources != null) {
			URL[] resources = new URL[sources.length];
			
			for (int i = 0; i < sources.length; ++i) {
				resources[i] = sources[i].toURL();
			}
			
			urls = ResourceArrays.toEnumeration(resources);
			
			if (LOG.isInfoEnabled()) {
				LOG.info(sourceName + " found rebel resources: '" + name + "' from '" + ArrayUtils.arrayToString(resources) + "'.");
			}
		} else {
			urls = EMPTY_ENUMERATION;
			
			if (LOG.isTraceEnabled()) {
				LOG.trace(sourceName + " not found rebel resources '" + name + "'.");
			}
		}
		
		return urls;
	}

	private String remapResourceName(String name) {
		// Example: com/a/Foo.class becomes com.a.Foo. If the loader remaps it to com.a.Foo2, the
		// result is com/a/Foo2.class; otherwise the original string is returned. Names without
		// .class pass through unchanged.
		if (!name.endsWith(".class")) return name;

		String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
		String remapped = remapClassName(className);
		
		if (!className.equals(remapped)) {
			String newName = remapped.replace('.', '/') + ".class";
			LOG.info("{} found reloadable class resource '{}' for resource '{}'.", sourceName, newName, name);
			return newName;
		}
		
		return name;
	}

	private String remapClassName(String className) {
		return this.parentLoader.remapClassName(className);
	}

	/*
	 * per classloader class resource search.
	 */
	private Resource lookupClassResource(String name, boolean rebelSourcesOnly) throws ClassLoadingException {
		// Both initialization phases run before every class lookup, and each lookup is counted by
		// RequestRateMeter.
		ensureInitialized();
		ensurePluginsInitialized();
		
		RequestRateMeter.recordEvent();
		
		ClassLoader parent = getClassLoader();
		String remappedName = remapClassName(name);
		// Example: com.a.Foo becomes com/a/Foo.class.
		String classResourceName = remappedName.replace('.', '/') + ".class";

		if (LOG.isInfoEnabled() && !name.equals(remappedName)) {
			LOG.info(sourceName + " found reloadable class resource '" + classResourceName + "' for resource '" + name + "'.");
		}

		// The exclusion test uses the original name, so an excluded class is rejected even when it
		// remaps to another name.
		if (CONFIGURATION.isManagedClassExcluded(parent, name)) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Rejected class '" + name + "'.");
			}
			
			return null;
		}

		// The original name, the remapped name and the path form are all passed, so the active
		// source can match on any of them.
		Resource res = activeSource.findClassResource(name, remappedName, classResourceName, rebelSourcesOnly);
		
		if (res != null) return res;
		
		return null;
	}

	/*
	 * per classloader resource search
	 */
	private Resource findLocalResource(String name) {
		ensureInitialized();
		
		PerfTimer timer = PerfTimer.createStopWatch("getLocalResource");
		try {
			RequestRateMeter.recordEvent();

			String remappedName = remapResourceName(name);
			
			// For single lookups, the plugin-provided local source takes precedence over the
			// active source.
			Resource resource = localSource.getLocalResource(remappedName);
			if (resource == null) {
				resource = activeSource.getLocalResource(remappedName);
			}
			
			return resource;
		} finally {
			if (timer != null) {
				timer.stop();
			}
		}
	}

	private Resource[] getLocalResources(String name) {
		ensureInitialized();
		PerfTimer timer = PerfTimer.createStopWatch("getLocalResources");
		try {
			RequestRateMeter.recordEvent();

			String remappedName = remapResourceName(name);
			// Plugin resources come first in the combined array.
			return ResourceArrays.concat(localSource.getLocalResources(remappedName), activeSource.getLocalResources(remappedName));
		} finally {
			if (timer != null) {
				timer.stop();
			}
		}
	}

	private Resource[] getRebelLocalResources(String name) {
		ensureInitialized();
		String remappedName = remapResourceName(name);
		return ResourceArrays.concat(localSource.getLocalResources(remappedName), activeSource.getRebelResources(remappedName));
	}

	private void logLoaderInfo(ClassLoader cl) {
		// Each probe is guarded separately, so a failing toString or getURLs on a loader still
		// lets the parent chain be logged.
		if (!LOG.isInfoEnabled()) return;

		try {
			try {
				String clsName = cl.toString();
				
				if (!clsName.equals(sourceName)) {
					LOG.info(sourceName + " toString(): " + clsName);
				}
			} catch (Throwable t) {
				LOG.error(null, t);
			}

			try {
				if (cl instanceof URLClassLoader) {
					URL[] farray = ((URLClassLoader) cl).getURLs();
			
					if (farray != null) {
						LOG.info(sourceName + " URLs: " + Arrays.asList(farray));
					}
				}
			} catch (Throwable t) {
				LOG.error(null, t);
			}

			ClassLoader parent = cl.getParent();
			
			if (parent != null) {
				StringBuffer sb = new StringBuffer(sourceName).append(" parents: ");
				
				// Walks getParent until null and separates identity strings with commas; with two
				// ancestors the line reads "name parents: X, Y".
				while (parent != null) {
					sb.append(RebelUtils.identityToString(parent));
					parent = parent.getParent();
					
					if (parent != null) {
						sb.append(", ");
					}
				}
				
				LOG.info(sb.toString());
			}
		} catch (Throwable t) {
			LOG.error(null, t);
		}
	}

	private static final Enumeration<URL> EMPTY_ENUMERATION = new EmptyEnumeration<URL>();
}
