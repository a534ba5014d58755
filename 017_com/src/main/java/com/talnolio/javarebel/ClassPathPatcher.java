/*
 * Strips one jar, found by RebelJarLocator, out of class path data. patchClassPathProperties
 * rewrites java.class.path and sun.boot.class.path, but only when RebelConfig says a patch is
 * needed. transform drops matching URLs only for the application loader and returns other loaders'
 * arrays unchanged.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Removes the JavaRebel jar from the class path system properties
 * and from the URLs of the application class loader.
 */
public class ClassPathPatcher {

	private static final Logger logger = LoggerFactory.getInstance();

	private static final File rebelJarFile = RebelJarLocator.getRebelJarPath();
	/**
	 * Built from the jar file's URI. It is null if the conversion fails, and then filterUrls
	 * returns the URLs unchanged.
	 */
	private static final String rebelJarUrl = toUrlString(rebelJarFile);

	public static void patchClassPathProperties() {
		boolean patchNeeded = RebelConfig.isClassPathPatchNeeded();

		if (patchNeeded) {
			patchProperty("java.class.path");
			patchProperty("sun.boot.class.path");
		}
	}

	private static void patchProperty(String propertyName) {
		System.setProperty(propertyName, removeFromPath(System.getProperty(propertyName), rebelJarFile.getPath()));
	}

	public static URL[] transform(URL[] urls, ClassLoader classLoader) {
		// The class loader is matched by name
		if (classLoader != null  &&  "sun.misc.Launcher$AppClassLoader".equals(classLoader.getClass().getName())) {
			return filterUrls(urls, rebelJarUrl);

		} else {
			return urls;
		}
	}

	private static String toUrlString(File file) {
		String result = null;
		try {
			result = file.toURI().toURL().toString();
		} catch (MalformedURLException e) {
			logger.error(e);
		}
		return result;
	}

	private static String removeFromPath(String path, String toRemove) {
		if (path == null  ||  toRemove == null) return path;

		// The LinkedHashSet keeps entry order but also merges duplicates, so a:b:a becomes a:b.
		// With ':' as separator, '/x.jar:/lib/y.jar' minus '/x.jar' gives '/lib/y.jar'.
		Collection components = new LinkedHashSet();
		components.addAll(Arrays.asList(StringUtils.split(path, File.pathSeparator)));
		components.remove(toRemove);
		return StringUtils.join(components, File.pathSeparator);
	}

	private static URL[] filterUrls(URL[] urls, String toRemove) {
		if (urls == null  ||  toRemove == null) return urls;

		List components = new ArrayList();
		for (int i = 0; i < urls.length; i++) {
			URL url = urls[i];
			// Only an exact match on the URL's string form is removed, and order is preserved.
			if (!toRemove.equals(url.toString())) {
				components.add(url);
			}
		}
		URL[] result = (URL[]) components.toArray(new URL[components.size()]);
		return result;
	}

}
