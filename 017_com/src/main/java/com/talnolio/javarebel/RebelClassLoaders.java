package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/** Provides a wrapper to create and register Rebel class loaders. */
public abstract class RebelClassLoaders {

	private static final RebelLogger LOG = RebelLogger.getInstance("Core");
	/** This map is synchronized and weak, i.e. loaders can be garbage collected. */
	private static final Map loaderRegistry = Collections.synchronizedMap(new WeakIdentityHashMap());

	public static void init() {
		RebelClassDefiner.initialize();
	}
	
	/**
	 * Registers the given URL class loader as a Rebel class loader.
	 * 
	 * @param context the source class loader.
	 */
	public static void registerRebelClassLoader(URLClassLoader context) {
		// Does nothing until premain has run, while MonitorFacade is active, or for excluded
		// loaders.
		if (!com.talnolio.jrebelbase.VmBooted.booted) return;
		if (MonitorFacade.isActive()) return;
		if (ConfigurationFactory.getInstance().isClassLoaderExcluded(context)) {
			return;
		}
		// The check and the insert run under the map's own lock, the same one synchronizedMap
		// uses. Concurrent calls therefore create only one definer per loader, and repeat calls
		// are ignored.
		synchronized (loaderRegistry) {
			if (!loaderRegistry.containsKey(context)) {
				// The key "RebelClassloader" must match the lookup in getRebelClassLoader.
				ClassLoaderStates.put3(context, "RebelClassloader", new RebelClassDefiner(context));
				loaderRegistry.put(context, Boolean.TRUE);
				// The system loader also gets one resource lookup right after registration.
				if (context == RebelJarUtil.getSystemClassLoader()) {
					ClassLoader.getSystemResource("initsystemclforjrebel");
				}
			}
		}
	}

	/**
	 * Create a Rebel class loader for the given class loader.
	 * 
	 * @param context the source class loader.
	 * @param resourceSource the resource source.
	 */
	public static void registerRebelClassLoader(ClassLoader context, ClassResourceSource resourceSource) {
		if (!com.talnolio.jrebelbase.VmBooted.booted) return;
		if (MonitorFacade.isActive()) return;
		if (ConfigurationFactory.getInstance().isClassLoaderExcluded(context)) {
			return;
		}
		synchronized (loaderRegistry) {
			if (!loaderRegistry.containsKey(context)) {
				ClassLoaderStates.put3(context, "RebelClassloader", new RebelClassDefiner(context, resourceSource));
				loaderRegistry.put(context, Boolean.TRUE);
			}
		}
	}

	/**
	 * Check if the passed class loader was registered as a Rebel class loader.
	 * 
	 * @param context the loader to check.
	 * @return {@code true} if the loader was registered as a Rebel class loader.
	 */
	public static boolean isRebelClassLoader(ClassLoader context) {
		return getRebelClassLoader(context) != null;
	}

	/**
	 * Gets a Rebel class loader associated with the passed class loader.
	 * 
	 * @param context the loader to get for.
	 * @return the Rebel class loader associated with the passed class loader, {@code null} if it was not registered.
	 */
	public static RebelClassLoader3 getRebelClassLoader(ClassLoader context) {
		// A loader that implements RebelClassLoader3 itself counts as registered without a
		// registry entry.
		if (context instanceof RebelClassLoader3) {
			return (RebelClassLoader3) context;
		}
		// Registry keys compare by identity and drop out once the loader is collected.
		if (loaderRegistry.containsKey(context)) {
			return (RebelClassLoader3) ClassLoaderStates.get(context, "RebelClassloader");
		}
		return null;
	}

	static RebelLogger getLog() {
		return LOG;
	}
}
