/*
 * Watches resource bundles so that edited source files reach running code. A
 * PropertyResourceBundle gets a BundleWatch on its backing file when attach finds a BundleContext,
 * and needsUpdate, then loadProperties or loadMap, let the caller read the file again. A
 * reloadable ListResourceBundle goes into identityBundles and its class is marked for reinit. On
 * class reload, BundleClassListener clears that bundle's cached lookup through lookupField.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class BundleReloader {
	private static final CoreLogger LOG = CoreLogger.getInstance("Core");

	/**
	 * Weak keys let a watched bundle be collected, and the synchronized wrapper guards the map
	 * that attach, needsUpdate and loadProperties share.
	 */
	private static final Map<PropertyResourceBundle, BundleWatch> bundleStates = Collections.synchronizedMap(new WeakHashMap<PropertyResourceBundle, BundleWatch>());

	// use identity weak map to watch objects we are tracking closely
	static final Map<ListResourceBundle, Object> identityBundles = Collections.synchronizedMap(new WeakIdentityHashMap<ListResourceBundle,Object>());

	static final Reloader reloader = ReloaderFactory.getInstance();
	/**
	 * Null when neither field exists or access is refused; it is set before the static block below
	 * reads it.
	 */
	static final Field lookupField = findLookupField();

	static {
		if (lookupField != null) {
			// Registered only when the field was found, because BundleClassListener calls set on
			// lookupField with no null check.
			reloader.addClassReloadListener(new BundleClassListener());
		}
	}

	private static Field findLookupField() {
		// try "lookup" first, then fall back to "table"
		Field res = findField(ListResourceBundle.class, "lookup");
		if (res == null) {
			res = findField(ListResourceBundle.class, "table");
		}
		return res;
	}

	/**
	 * Returns null instead of throwing when the field is missing or a SecurityException denies
	 * access.
	 */
	private static Field findField(Class<?> cls, String fName) {
		Field f = null;
		try {
			f = cls.getDeclaredField(fName);
			f.setAccessible(true);
		}
		catch (NoSuchFieldException e) {
		}
		catch (SecurityException e) {
		}
		return f;
	}


	// for PropertyResourceBundle
	public static void attach(PropertyResourceBundle bundle) {
		if (!RebelConfig.isActive()) return;

		// The context is set only around the PropertyResourceBundle(InputStream) constructor call,
		// by code that BundleMethodVisitor emits. A bundle built elsewhere finds no context and is
		// not watched.
		BundleContext ctx = BundleContext.current();
		if (ctx == null) return;

		ClassLoader classLoader = ctx.getClassLoader();

		if (ConfigurationFactory.getInstance().isClassLoaderExcluded(classLoader)) return;

		// The bundle name is resolved as a resource of the recorded loader, and non-file URLs, as
		// ResourceUtils judges them, are skipped.
		URL res = classLoader.getResource(ctx.getBundleName());
		if (res == null || !ResourceUtils.isFileURL(res)) return; // only file resources are watched

		if (LOG.isInfoEnabled()) {
			LOG.info("Watching bundle " + ctx.getBundleName() + " at " + RebelUtils.identityToString(classLoader));
		}
		bundleStates.put(bundle, new BundleWatch(ResourceUtil.asResource(res)));
	}

	// for ListResourceBundle
	public static void attach(ListResourceBundle bundle) {
		// attach for reload only if the class is reloadable
		if (reloader.isReloadableClass(bundle.getClass())) {
			// The value is unused, so the identity map works as a weak set.
			identityBundles.put(bundle, null);
			reloader.reinitOnReload(bundle.getClass());
		}
	}

	public static void checkAndReload(ListResourceBundle bundle) {
		reloader.checkAndReload(bundle.getClass());
	}

	/**
	 * Returns false for a bundle with no watch, and also returns false after logging any exception
	 * from the check.
	 */
	public static boolean needsUpdate(PropertyResourceBundle bundle) {
		try {
			BundleWatch state = bundleStates.get(bundle);
			if (state == null) return false;
			return state.isModified();
		}
		catch (Exception e) {
			LOG.error(null, e);
			return false;
		}
	}

	public static Map<Object,Object> loadMap(PropertyResourceBundle b) {
		// copies the freshly loaded properties into a map
		return new HashMap<Object,Object>(loadProperties(b));
	}

	/**
	 * Never returns null: an unwatched bundle or a failed reload yields an empty Properties.
	 */
	public static Properties loadProperties(PropertyResourceBundle bundle) {

		Properties prop = null;
		BundleWatch state = bundleStates.get(bundle);
		if (state != null) {
			prop = state.getProperties();
		}
		return prop != null ? prop : new Properties();
	}

	/**
	 * Logs and returns null on failure, so callers get an absent result instead of an exception.
	 */
	public static Properties reloadProperties(Resource resource) {
		if (resource == null) return null;
		try {
			Properties props = readProperties(resource.toURL());
			LOG.infoEcho("Reloaded bundle " + resource);

			return props;
		}
		catch (Exception e) {
			LOG.errorEcho("Failed to reload bundle " + resource, e);
			return null;
		}
	}

	private static Properties readProperties(URL url) throws IOException {
		if (url == null) return null;

		InputStream is = null;
		try {
			is = AccessController.doPrivileged((java.security.PrivilegedExceptionAction<InputStream>) url::openStream);
		} catch (PrivilegedActionException e) {
			// openStream declares only IOException, so the wrapped checked exception can be cast.
			throw (IOException) e.getException();
		}
		if (is != null) {
			is = new BufferedInputStream(is);
			try {
				Properties prop = new Properties();
				prop.load(is);
				return prop;
			} finally {
				// Closing the buffered wrapper also closes the stream opened from the URL.
				is.close();
			}
		}
		return null;
	}
}
