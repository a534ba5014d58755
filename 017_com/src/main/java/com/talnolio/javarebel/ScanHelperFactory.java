/*
 * Builds a ScanHelper for one resource path from the rebel and native sources recorded during a
 * scan. create binds a fresh factory to the calling thread, looks the path up in the parent class
 * loader, builds the helper from the factory's two maps and clears the binding in finally.
 * addResources records entries into the bound factory and does nothing when none is bound, so it
 * only contributes while a create call is running on the same thread. A second create on a thread
 * that already has a factory bound is refused.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ScanHelper;

public final class ScanHelperFactory {

	private static final RebelLogger logger = RebelLogger.getInstance("Core");

	/**
	 * Holds the factory of the scan running on this thread; it is null outside create.
	 */
	private static final ThreadLocal current = new ThreadLocal();

	private final String identity;

	/**
	 * Both map a string key to a list of RebelSources. Lists are created lazily by getOrCreate and
	 * may hold the same source more than once.
	 */
	private final Map rebelSources;
	private final Map nativeSources;

	private ScanHelperFactory() {
		this.identity = MiscUtil.identityToString(this);
		this.rebelSources = new HashMap();
		this.nativeSources = new HashMap();
	}

	/**
	 * Creates a scan helper for the given path; the factory is bound to the
	 * current thread while the helper is being built.
	 */
	public static ScanHelper create(ClassLoader parent, String path) {
		ScanHelperFactory f = ScanHelperFactory.begin();
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Created scan helper '" + f.identity + "' for '" + path + "' in " + MiscUtil.identityToString(parent) + ".");
			}
			URL[] urls = ResourceUtil.toURLs(parent.getResources(path));
			if (logger.isInfoEnabled()) {
				logger.info(f.identity + " Found '" + path + "' from '" + ByteArrays.arrayToString(urls) + ".");
			}
			return f.createHelper(urls, path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Clearing the binding in finally lets a later create on this thread start even after
			// a failure; otherwise begin would throw.
			ScanHelperFactory.end();
		}
	}

	public static void addResources(ExtendedResourceSource source, Resource[] resources, Resource[] nativeResources) {
		if(source == null) {
			return;
		}
		// A call with no resources records nothing, even when nativeResources is non-empty.
		if (resources == null || resources.length == 0) {
			return;
		}
		ScanHelperFactory f = ScanHelperFactory.current();
		if (f == null) {
			return;
		}
		// Each source's directory becomes a URL-string root. A resource belongs to a source when
		// its URL starts with that root, e.g. root "file:/w/classes/" matches
		// "file:/w/classes/a/B.class". A resource matching several roots is recorded under each of
		// them.
		RebelSource[] rebelSources = source.getSources2();
		String[] roots = new String[rebelSources.length];
		for (int i = 0; i < rebelSources.length; i++) {
			roots[i] = ScanHelperFactory.toUrl(rebelSources[i].getDir()).toString();
		}
		for (int i = 0; i < resources.length; i++) {
			for (int j = 0; j < roots.length; j++) {
				if (resources[i].toURL().toString().startsWith(roots[j])) {
					f.addRebelSource(roots[j], rebelSources[j]);
					String path = pathOf(resources[i]);
					// Native entries are keyed by the resource's own path rather than by the root,
					// and are recorded in addition to the root entry.
					if (matchesAny(path, nativeResources)) {
						f.addNativeSource(path, rebelSources[j]);
					}
				}
			}
		}
	}

	/**
	 * Returns true on the first native resource whose URL string starts with path. A resource
	 * whose toURL throws a RuntimeException is logged and skipped, and the search continues.
	 */
	private static boolean matchesAny(String path, Resource[] resources) {
		if (path == null || resources == null || resources.length == 0) {
			return false;
		}
		for (int i = 0; i < resources.length; i++) {
			Resource res = resources[i];
			try {
				URL url = res.toURL();
				if (url != null && url.toString().startsWith(path)) {
					return true;
				}
			} catch (RuntimeException e) {
				logger.error(null, e);
			}
		}
		return false;
	}

	/**
	 * Only a VirtualResource carries a path, its name. A null path makes matchesAny return false.
	 */
	private static String pathOf(Resource res) {
		if (res instanceof VirtualResource) {
			return ((VirtualResource) res).getName();
		}
		return null;
	}

	private void addRebelSource(String path, RebelSource source) {
		if (logger.isInfoEnabled()) {
			logger.info(identity + " found rebel resource '" + path + "' from " + source + ".");
		}
		Collection sources = ScanHelperFactory.getOrCreate(rebelSources, path);
		sources.add(source);
	}

	private void addNativeSource(String path, RebelSource source) {
		if (logger.isInfoEnabled()) {
			logger.info(identity + " found native resource '" + path + "' for " + source + ".");
		}
		Collection sources = ScanHelperFactory.getOrCreate(nativeSources, path);
		sources.add(source);
	}

	private ScanHelper createHelper(URL[] urls, String path) {
		return new ScanHelperImpl(rebelSources, nativeSources, urls, path);
	}

	private static Collection getOrCreate(Map sources, String path) {
		Collection set = (Collection) sources.get(path);
		if (set == null) {
			set = new ArrayList();
			sources.put(path, set);
		}
		return set;
	}

	private static ScanHelperFactory current() {
		return (ScanHelperFactory) current.get();
	}

	/**
	 * The new factory is built before the check. On a recursive call the exception leaves the
	 * existing binding in place.
	 */
	private static ScanHelperFactory begin() {
		ScanHelperFactory f = new ScanHelperFactory();
		if (ScanHelperFactory.current() != null) {
			throw new IllegalStateException("Can not handle recursive scan.");
		}
		current.set(f);
		return f;
	}

	private static void end() {
		current.set(null);
	}

	/**
	 * A MalformedURLException is rethrown unchecked.
	 */
	private static URL toUrl(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

}
