/*
 * Resolves which URLs a class loader should report for one resource name when rebel XML files
 * point that resource at other directories. The constructor stores its inputs as strings and
 * builds one map. The map links each transparent resource URL to the existing files that its
 * neighbouring rebel XML sources hold at the same resource path. Later queries only read that map
 * and the original resource set. The static helpers gather the inputs for a single path and return
 * one of two result views.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DuplicateResourceResolver {
	private static final Logger log = LoggerFactory.getLogger("DuplicateResourceResolver");

	private final Collection<URL> transparentResourceURLs;
	/**
	 * String forms of the loader's own resource URLs, so lookups match by text rather than by URL
	 * equality.
	 */
	private final Set<String> resourceURLs;
	private final Map<String, URL> transparentRebelXMLURLsByString;
	private final Collection<String> resourceArchivePaths;
	/**
	 * Keyed by transparent resource URL text; an empty list means no replacement file was found
	 * for that URL.
	 */
	private final Map<String, List<URL>> mapOriginalURLToRebelSourceURLs;

	public DuplicateResourceResolver(Collection<URL> transparentResourceURLs, Collection<URL> resources,
			Collection<URL> transparentRebelXMLURLs, String... archivePaths) {
		super();
		this.transparentResourceURLs = transparentResourceURLs;
		this.resourceURLs = toStringSet(resources);
		this.transparentRebelXMLURLsByString = toMap(transparentRebelXMLURLs);
		// These fields must be assigned before buildMappedURLs runs, since it and
		// findMatchingRebelXMLURL read resourceArchivePaths, resourceURLs and
		// transparentRebelXMLURLsByString.
		this.resourceArchivePaths = sortAndPrefix(archivePaths);
		this.mapOriginalURLToRebelSourceURLs = buildMappedURLs(transparentResourceURLs, resources);
	}

	private Map<String, List<URL>> buildMappedURLs(Collection<URL> transparentResourceURLs,
			Collection<URL> resources) {
		Map<String, List<URL>> mapOriginalURLToRebelSourceURLs = new HashMap<String, List<URL>>();
		for (Map.Entry<String, URL> e : findMatchingRebelXMLURL().entrySet()) {
			for (RebelSource rs : getRebelSources(e.getValue())) {
				for (String resourceArchivePath : resourceArchivePaths) {
					// A candidate counts only if the source accepts the path, the file exists, and
					// either its own URL or the transparent URL is among the loader's resources.
					if (rs.acceptPath(resourceArchivePath)) {
						File rebelSourceFile = new File(rs.getDir(), resourceArchivePath);
						try {
							URL url = rebelSourceFile.toURI().toURL();
							if (rebelSourceFile.exists()
									&& (resources.contains(url) || resourceURLs.contains(e.getKey()))) {
								if (!mapOriginalURLToRebelSourceURLs.containsKey(e.getKey())) {
									mapOriginalURLToRebelSourceURLs.put(e.getKey(), new ArrayList<URL>());
								}
								mapOriginalURLToRebelSourceURLs.get(e.getKey()).add(url);
							}
						} catch (MalformedURLException ex) {
							log.warn("Failed resource path conversion to URL", ex);
						}
					}
				}
			}
		}
		// A transparent URL without replacements still gets a key with an empty list, so both
		// result views keep it.
		for (URL url : transparentResourceURLs) {
			String key = url.toString();
			if (!mapOriginalURLToRebelSourceURLs.containsKey(key)) {
				mapOriginalURLToRebelSourceURLs.put(key, Collections.<URL>emptyList());
			}

		}
		return mapOriginalURLToRebelSourceURLs;
	}

	/**
	 * Builds a resolver from three lookups for the same name: the loader's resources, the
	 * transparent resources and the transparent rebel XML files.
	 */
	public static Enumeration<URL> getFilterdResources(ClassLoader ccl, String name) throws IOException {
		List<URL> resources = Collections.list(ccl.getResources(name));
		List<URL> transparentResources = Collections
				.list(IntegrationFactory.getInstance().getTransparentResources(ccl, name));
		List<URL> transparentRebelXMLURLs = Collections.list(
				IntegrationFactory.getInstance().getTransparentResources(ccl, getRebelXMLFileName()));

		DuplicateResourceResolver dr = new DuplicateResourceResolver(transparentResources, resources,
				transparentRebelXMLURLs, name);
		return Collections.enumeration(dr.getAllOriginalOrNewURLs());
	}

	/**
	 * 
	 * @return if remoting is activated use rebel-remote.xml instead of rebel.xml
	 */
	public static String getRebelXMLFileName() {
		// Read on every call, so the file name follows the plugin setting at lookup time.
		return !ConfigurationFactory.getInstance().isPluginEnabled("remoting_plugin") ? "rebel.xml"
				: "rebel-remote.xml";
	}

	/**
	 * Returns every transparent URL, then each original resource that is not a replacement file;
	 * the replacement files themselves are not added here.
	 */
	public List<URL> getAllOriginalOrNewURLs() {
		List<URL> toAdd = new ArrayList<URL>();
		Set<URL> replacemetURLs = new HashSet<URL>();
		for (Map.Entry<String, List<URL>> e : mapOriginalURLToRebelSourceURLs.entrySet()) {
			URL toURL = toURL(e.getKey());
			if (toURL != null)
				toAdd.add(toURL);
			replacemetURLs.addAll(e.getValue());
		}
		for (String origResURL : resourceURLs) {
			URL toURL = toURL(origResURL);
			if (!replacemetURLs.contains(toURL))
				toAdd.add(toURL);
		}
		return toAdd;
	}

	/**
	 * Gives the first replacement file for a transparent URL, or the URL unchanged when it has
	 * none or is unknown.
	 */
	public URL replaceOriginalIfRemapped(URL orig) {
		String key = orig.toString();
		if (mapOriginalURLToRebelSourceURLs.containsKey(key)) {
			List<URL> related = mapOriginalURLToRebelSourceURLs.get(key);
			return related.isEmpty() ? orig : related.iterator().next();
		} else
			return orig;
	}

	public static Collection<URL> findOnlyFirstBeansXML(Collection<URL> transparentResourceURLs,
			Collection<URL> resourceURLs, Enumeration<URL> transparentRebelXMLURLs, String resourceArchivePath) {
		List<URL> listRebelXMLURLs = Collections.list(transparentRebelXMLURLs);
		// With no rebel XML files nothing can be remapped, so the input is returned as is and no
		// resolver is built.
		if (listRebelXMLURLs.size() == 0)
			return resourceURLs;

		DuplicateResourceResolver dr = new DuplicateResourceResolver(transparentResourceURLs, resourceURLs,
				listRebelXMLURLs, resourceArchivePath);
		return dr.getAllPreferRebelSourceOnlyFirstMatch();
	}

	private List<RebelSource> getRebelSources(URL url) {
		RebelXmlIntegration rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();
		List<RebelSource> rebelSources = new ArrayList<RebelSource>();
		RebelSource[] rebelClassPathSources = rebelXmlIntegration.getRebelClassPathSources(url);
		if (rebelClassPathSources != null)
			rebelSources.addAll(Arrays.asList(rebelClassPathSources));
		RebelSource[] rebelWebSources = rebelXmlIntegration.getRebelWebSources(url);
		if (rebelWebSources != null)
			rebelSources.addAll(Arrays.asList(rebelWebSources));
		return rebelSources;
	}

	private Map<String, URL> toMap(Collection<URL> transparentRebelXMLURLs) {
		Map<String, URL> map = new HashMap<String, URL>();
		for (URL origURL : transparentRebelXMLURLs)
			map.put(origURL.toString(), origURL);
		return map;
	}

	/**
	 * Drops null paths and adds a leading slash, so "META-INF/beans.xml" becomes
	 * "/META-INF/beans.xml" and can be matched as a URL suffix.
	 */
	private Collection<String> sortAndPrefix(String[] resourceArchivePaths) {
		List<String> sorted = new ArrayList<String>(resourceArchivePaths.length);
		for (String ap : resourceArchivePaths)
			if (ap != null) {
				if (!ap.startsWith("/"))
					sorted.add('/' + ap);
				else
					sorted.add(ap);
			}

		// longest paths first
		Collections.sort(sorted, new Comparator<String>() {
			// Longest first fixes the order in which each path's files enter the replacement
			// lists, and the first entry is the one both first-match views return.
			@Override
			public int compare(String o1, String o2) {
				if (o1.equals(o2))
					return 0;
				return o1.length() > o2.length() ? -1 : 1;
			}
		});
		return sorted;
	}

	private Map<String, URL> findMatchingRebelXMLURL() {
		Map<String, URL> matchingRebels = new HashMap<String, URL>();
		for (URL orig : transparentResourceURLs) {
			for (String ap : resourceArchivePaths) {
				String str = orig.toString();
				if (str.endsWith(ap)) {
					String rebelXMLName = getRebelXMLFileName();
					// Strips the resource path and looks for the rebel XML at the same root, e.g.
					// "jar:file:/a.jar!/META-INF/beans.xml" with "/META-INF/beans.xml" gives
					// "jar:file:/a.jar!/rebel.xml".
					String rebelXMLLookupKey = str.substring(0, str.length() - ap.length()) + '/' + rebelXMLName;
					if (transparentRebelXMLURLsByString.containsKey(rebelXMLLookupKey)) {
						matchingRebels.put(orig.toString(), transparentRebelXMLURLsByString.get(rebelXMLLookupKey));
					}
				}
			}
		}
		return matchingRebels;
	}

	/**
	 * Yields one URL per transparent resource: its first replacement file if any, otherwise
	 * itself.
	 */
	private List<URL> getAllPreferRebelSourceOnlyFirstMatch() {
		List<URL> toAdd = new ArrayList<URL>();
		for (Map.Entry<String, List<URL>> e : mapOriginalURLToRebelSourceURLs.entrySet()) {
			if (e.getValue().isEmpty()) {
				URL failedURLPostionHolder = toURL(e.getKey());
				if (failedURLPostionHolder != null)
					toAdd.add(failedURLPostionHolder);
			} else
				toAdd.add(e.getValue().get(0));
		}
		return toAdd;
	}

	/**
	 * Malformed text is logged and yields null.
	 */
	private URL toURL(String str) {
		try {
			return new URL(str);
		} catch (MalformedURLException e) {
			log.warn("Failed to construct URL", e);
			return null;
		}
	}

	private Set<String> toStringSet(Collection<URL> resources) {
		Set<String> set = new HashSet<String>(resources.size());
		for (URL url : resources)
			set.add(url.toString());
		return set;
	}
}
