/*
 * Answers, for a scanned root URL and a relative path, whether a resource is included. The
 * constructor turns the factory's maps into root-keyed arrays. It normalizes keys to a trailing
 * slash with spaces as %20, and adds an alias under the resolved local URL for bundle keys. Native
 * sources of roots nested inside another root are also attached to the enclosing root as
 * PrefixedRebelSources. accept then consults rebel sources first and native sources second, and
 * otherwise falls back to a default.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Decides per root and path whether a resource is included in a scan,
 * based on the rebel and native sources registered for the root.
 */
class ScanHelperImpl implements ScanHelper {

	private static final Logger logger = LoggerFactory.getLogger("Core-Scan");

	private final Map rebelSources;
	private final Map nativeSources;

	/**
	 * Nested-root linking is applied only to native sources; rebel sources are matched by exact
	 * root in accept.
	 */
	ScanHelperImpl(Map rebelSources, Map nativeSources, URL[] parentUrls, String path) {
		// Parent roots are the loader URLs in key form with the scanned path ensured as a suffix,
		// so they compare directly with the source keys.
		String[] parentRoots = ScanHelperImpl.toRoots(parentUrls, path);
		Map nat = ScanHelperImpl.addAliases(nativeSources);
		this.rebelSources = ScanHelperImpl.toArrays(rebelSources);
		this.nativeSources = ScanHelperImpl.toSourceArrays(ScanHelperImpl.linkNestedRoots(parentRoots, nat));
	}

	private static Map toArrays(Map sources) {
		return toSourceArrays(addAliases(sources));
	}

	/**
	 * Each list is copied into an array. An empty list gives an empty array, which accept treats
	 * the same as no entry.
	 */
	private static Map toSourceArrays(Map sources) {
		Map map = new HashMap();
		for (Iterator i = sources.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Collection c = (Collection) entry.getValue();
			RebelSource[] sourceArray = (RebelSource[]) c.toArray(new RebelSource[c.size()]);
			map.put(entry.getKey(), sourceArray);
		}
		return map;
	}

	/**
	 * Normalizes the keys and, for bundle URLs, also registers the sources
	 * under the bundle's local URL.
	 */
	private static Map addAliases(Map sources) {
		Map aliased = new HashMap();
		for (Iterator i = sources.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			Collection paths = (Collection) entry.getValue();
			key = normalizeKey(key);
			aliased.put(key, paths);
			// Only keys starting with "bundle" are resolved. No alias is added when the key
			// already ends with the resolved form, as happens when resolution falls back to the
			// key itself.
			if (key.startsWith("bundle")) {
				String alias = normalizeKey(ScanHelperImpl.resolveAlias(key));
				if (!key.endsWith(alias)) {
					aliased.put(alias, paths);
					logger.trace("Add alias for URL '{}' -> '{}'.", key, alias);
				}
			}
		}
		return aliased;
	}

	private static String resolveAlias(String root) {
		try {
			URL url = resolveBundleUrl(new URL(root));
			if (url == null) {
				return root;
			} else {
				return url.toString();
			}
		} catch (MalformedURLException e) {
			return root;
		}
	}

	/**
	 * For two specific bundle connection classes, the local URL is read by reflection through
	 * their declared getLocalURL method. Any other connection class, a non-bundle protocol or any
	 * Throwable returns the URL unchanged. A null result makes resolveAlias fall back to the key.
	 */
	private static URL resolveBundleUrl(URL url) {
		if (url.getProtocol().startsWith("bundle")) {
			try {
				URLConnection c = url.openConnection();
				if (c != null) {
					if (
						"org.apache.felix.framework.URLHandlersBundleURLConnection".equals(c.getClass().getName())) {
						Method m = c.getClass().getDeclaredMethod("getLocalURL");
						m.setAccessible(true);
						return (URL) m.invoke(c);
					} else if ("org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(c.getClass().getName())) {
						Method m = c.getClass().getDeclaredMethod("getLocalURL");
						m.setAccessible(true);
						return (URL) m.invoke(c);
					}
				}
			} catch (Throwable t) {
				// ignore
			}
		}
		return url;
	}

	private static String[] toRoots(URL[] urls, String path) {
		List roots = new ArrayList(urls.length);
		String pathPostfix = StringUtils.ensureSuffix(path, "/");
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null) {
				String root = normalizeKey(urls[i].toString());
				roots.add(StringUtils.ensureSuffix(root, pathPostfix));
			}
		}
		return (String[]) roots.toArray(new String[roots.size()]);
	}

	/**
	 * Attaches the sources of roots nested inside another root to the
	 * enclosing root, prefixed with the nested path.
	 */
	private static Map linkNestedRoots(String[] parentRoots, Map sources) {
		Collection roots = new HashSet();
		roots.addAll(Arrays.asList(parentRoots));
		roots.addAll(sources.keySet());
		String[] strings = (String[]) roots.toArray(new String[roots.size()]);
		// After sorting, every root that starts with another root comes after it, so only later
		// entries need checking. For example, sources under "file:/a/lib/x/" are attached to
		// "file:/a/" with the prefix "lib/x/".
		Arrays.sort(strings);
		for (int i = 0; i < strings.length - 1; i++) {
			String parent = strings[i];
			String prefix = parent;
			if (!prefix.endsWith("/")) {
				prefix += "/";
			}
			for (int j = i + 1; j < strings.length; j++) {
				String child = strings[j];
				if (child.startsWith(prefix)
					&& !child.equals(prefix)) {
					logger.info("Found nested root '{}' in '{}'.", child, parent);
					Collection childSources = (Collection) sources.get(child);
					if (childSources != null) {
						String childPrefix = child.substring(prefix.length());
						Collection parentSources = (Collection) sources.get(parent);
						// The parent may have no native sources of its own, e.g. a parent root
						// taken only from the loader URLs. It gets a new list here, which mutates
						// the map passed in.
						if (parentSources == null) {
							parentSources = new ArrayList();
							sources.put(parent, parentSources);
						}
						for (Iterator ci = childSources.iterator(); ci.hasNext();) {
							PrefixedRebelSource prs = new PrefixedRebelSource((RebelSource) ci.next(), childPrefix);
							logger.info("Attached nested root to '{}' source '{}'.", parent, prs);
							parentSources.add(prs);
						}
					}
				}
			}
		}
		return sources;
	}

	public boolean accept(String root, String path) {
		root = normalizeKey(root);
		// True when the root has at least one rebel source, even if none of them accepts the path.
		boolean rebelLabeled = false;
		RebelSource[] rebelSourceArr = (RebelSource[]) rebelSources.get(root);
		if (rebelSourceArr != null) {
			rebelLabeled = rebelSourceArr.length > 0;
			for (int i = 0; i < rebelSourceArr.length; i++) {
				if (rebelSourceArr[i].acceptPath(path)) {
					logger.trace("Include rebel '{}' from {}.", path, rebelSourceArr[i]);
					return true;
				}
			}
		}
		// This is reached only when no rebel source accepted the path. A path is excluded only if
		// some native source accepts it and the file exists in that source's directory. Otherwise
		// any root with native sources includes it.
		RebelSource[] nativeSourceArr = (RebelSource[]) nativeSources.get(root);
		if (nativeSourceArr != null && nativeSourceArr.length > 0) {
			for (int i = 0; i < nativeSourceArr.length; i++) {
				if (nativeSourceArr[i].acceptPath(path) && existsIn(nativeSourceArr[i], path)) {
					logger.info("Exclude native '{}' from '{}' rebel {}.", new Object[]{path, root, nativeSourceArr[i]});
					return false;
				}
			}
			logger.trace("Include native '{}' from '{}'.", path, root);
			return true;
		}

		// A root with rebel sources that all refuse the path, and no native sources, gives false.
		// A root absent from both maps gives true.
		if (rebelLabeled) {
			logger.trace("Exclude rebel '{}' from '{}'.", path, root);
			return false;
		} else {
			logger.trace("Include default '{}' from '{}'.", path, root);
			return true;
		}
	}

	/**
	 * Null passes through unchanged, and every space becomes %20.
	 */
	private static String normalizeKey(String s) {
		if (s == null) {
			return null;
		}
		s = StringUtils.ensureSuffix(s, "/");
		s = s.replace(" ", "%20");
		return s;
	}

	private static boolean existsIn(RebelSource source, String path) {
		// A prefixed source's directory is the nested root's directory, so the nested prefix is
		// removed before the path is resolved against it.
		if (source instanceof PrefixedRebelSource) {
			PrefixedRebelSource prs = (PrefixedRebelSource) source;
			path = prs.stripPrefix(path);
		}
		return new File(source.getDir(), path).exists();
	}

}
