/*
 * Answers servlet-context resource lookups from a ResourceSource3. Each lookup collapses repeated
 * slashes, strips the leading slash, and resolves "." and ".." segments with normalizePath. It
 * then queries the source and, on a miss, retries once with the trailing slash toggled. A ".."
 * that climbs above the root makes normalizePath return null, so the lookup finds nothing;
 * getRealPath instead keeps the raw path for its file-system fallback only.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Interfaces the source objects to the servlet context.
 */
public class ServletResourceSource {

	private static final Log2 LOG = Log2.getInstance("Core");

	private final ResourceSource3 source;
	/**
	 * Set from the container probe in ServletContextRegistry2; the single-argument constructor
	 * enables it.
	 */
	private final boolean fileSystemFallback;

	private static final String CURRENT_DIR = ".";
	private static final String PARENT_DIR = "..";
	private static final String CURRENT_DIR_SUFFIX = "/.";
	private static final String CURRENT_DIR_INFIX = "/./";

	public ServletResourceSource(ResourceSource3 source) {
		this(source, true);
	}
	
	public ServletResourceSource(ResourceSource3 source, boolean enableFileSystemFallback) {
		this.source = source;
		this.fileSystemFallback = enableFileSystemFallback;
	}

	public URL getResourceUrl(String path) throws MalformedURLException {
		// Trace for "/a//b/../c": it collapses to "/a/b/../c", is stripped to "a/b/../c", and
		// normalizes to "a/c". Then "a/c" is tried, and if that misses, "a/c/".
		if (path == null || !path.startsWith("/")) {
			throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
		}

		String absPath = toCanonicalPath(path);
		URL r = null;

		if (absPath != null) {
			r = this.source.getUrl2(absPath);

			if (r == null) {
				// Unlike the other lookups, an empty canonical path is also retried here, as "/".
				String path2 = absPath.endsWith("/") ? absPath.substring(0, absPath.length() - 1) : absPath + "/";
				r = this.source.getUrl2(path2);
			}
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Getting servlet resource URL: " + path + " -> " + r);
		}

		return r;
	}

	public InputStream getResourceAsStream(String path) {
		// A leading slash is not required here, so a relative path is looked up exactly as if it
		// were absolute.
		if (path == null) {
			return null;
		}

		String absPath = toCanonicalPath(path);
		InputStream inputStream = null;

		if (absPath != null) {
			byte[] bytes = this.source.getBytes(absPath);

			if (bytes == null && !"".equals(absPath)) {
				String path2 = absPath.endsWith("/") ? absPath.substring(0, absPath.length() - 1) : absPath + "/";
				bytes = this.source.getBytes(path2);
			}

			if (bytes != null) {
				inputStream = new ByteArrayInputStream(bytes);
			}
		}

		if (LOG.isInfoEnabled()) {
			if (inputStream != null) {
				LOG.info("Getting servlet resource input stream: " + path);
			} else {
				LOG.info("Getting servlet resource input stream: " + path + " -> null");
			}
		}

		return inputStream;
	}

	public Set<String> getResourcePaths(String path) throws IllegalArgumentException {
		if (path == null) {
			return null;
		}

		if (!path.startsWith("/")) {
			throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
		}

		String absPath = toCanonicalPath(path);
		boolean hasResource = false;

		if (absPath != null) {
			// If only the toggled path matches, children are still listed for absPath. Null is
			// returned when neither form exists.
			hasResource = this.source.hasResource(absPath);

			if (!hasResource && !"".equals(absPath)) {
				String path2 = absPath.endsWith("/") ? absPath.substring(0, absPath.length() - 1) : absPath + "/";
				hasResource = this.source.hasResource(path2);
			}
		}

		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting servlet resource paths using {}: {}", this.source.getClass(), this.source);
		}

		Set<String> resourcePaths = null;

		if (hasResource) {
			resourcePaths = prefixWithSlash(this.source.getChildPaths(absPath));
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Getting servlet resource paths: " + path + " -> " + resourcePaths);
		}

		return resourcePaths;
	}

	public String getRealPath(String path) {
		if (path == null) {
			return null;
		}

		boolean possibleToMap = false;
		// normalizePath returns null only for a ".." above the root. In that case the raw stripped
		// path is kept, but only getPathOf ever sees it.
		String orig = stripLeadingSlash(path);
		String absPath = normalizePath(orig);
		if (absPath == null) {
			absPath = orig;
		} else {
			possibleToMap = true;
		}

		String realPath = null;

		if (possibleToMap) {
			realPath = this.source.getDescription(absPath);

			if (realPath == null && !"".equals(absPath)) {
				String path2 = absPath.endsWith("/") ? absPath.substring(0, absPath.length() - 1) : absPath + "/";
				realPath = this.source.getDescription(path2);
			}
		}

		if (realPath == null) {
			if (fileSystemFallback) realPath = this.source.getPathOf(absPath);
		} else {
			// For "/" a mapped real path always ends with the platform separator.
			if ("/".equals(path) && !realPath.endsWith(File.separator)) {
				realPath = realPath + File.separator;
			}
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Getting servlet resource real path: " + path + " -> " + realPath);
		}

		return realPath;
	}

	public RebelSource[] getSources() {
		RebelSource[] sources = this.source.getSources();

		if (LOG.isInfoEnabled()) {
			LOG.info("Getting servlet context sources: " + (sources == null ? "null" : Arrays.asList(sources).toString()));
		}

		return sources;
	}

	@Override
	public String toString() {
		return "Servlet resource source [" + this.source.toString() + "]";
	}

	// --------------------------------------------------------------------------

	private static Set<String> prefixWithSlash(Set<String> paths) {
		// LinkedHashSet preserves the child order returned by the source.
		Set<String> newPaths = new LinkedHashSet<String>();

		for (String path : paths) {
			newPaths.add("/" + path);
		}

		return newPaths;
	}

	public static String normalizePath(String path) {
		// Fast path: strings containing no ".", "..", "/./" or trailing "/." pattern are returned
		// unchanged, without a log entry.
		if (!path.startsWith(".") && path.indexOf(PARENT_DIR) == -1 && path.indexOf(CURRENT_DIR_INFIX) == -1 && !path.endsWith(CURRENT_DIR_SUFFIX)) {
			return path;
		}

		String result = path;
		// Only a trailing slash is remembered and restored. StringTokenizer drops empty tokens, so
		// in this path a leading slash is lost: "/./a" becomes "a".
		boolean isAbsolute = result.endsWith("/");

		if (isAbsolute) {
			result = result.substring(0, result.length() - 1);
		}

		boolean possibleToMap = true;
		List tokens = new ArrayList();
		for (StringTokenizer st = new StringTokenizer(result, "/"); st.hasMoreTokens(); ) {
			String currentToken = st.nextToken();

			if (PARENT_DIR.equals(currentToken)) {
				// A ".." with nothing to pop means the path escapes the root, and the result is
				// null.
				if (tokens.isEmpty()) {
					possibleToMap = false;
					break;
				} else {
					tokens.remove(tokens.size() - 1);
				}
			} else if (!CURRENT_DIR.equals(currentToken)) {
				tokens.add(currentToken);
			}
		}

		String newPath = null;

		if (possibleToMap) {
			StringBuffer sb = new StringBuffer();

			for (Iterator i = tokens.iterator(); i.hasNext(); ) {
				sb.append((String) i.next());
				if (i.hasNext()) sb.append("/");
			}
			// Trace for "a/./b/../c/": the trailing slash is removed, the tokens become [a, c],
			// and the result is "a/c/". "." yields "" with no slash added.
			if (isAbsolute && !tokens.isEmpty()) sb.append("/");

			newPath = sb.toString();
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Getting absolute path: " + path + " -> " + newPath);
		}

		return newPath;
	}

	private static String toCanonicalPath(String path) {
		return normalizePath(stripLeadingSlash(path));
	}

	private static String stripLeadingSlash(String path) {
		String str = collapseSlashes(path);
		if (str.startsWith("/")) {
			str = str.substring(1);
		}
		return str;
	}

	private static String collapseSlashes(String path) {
		// Runs of slashes shrink to one: "a//b///c" becomes "a/b/c".
		StringBuffer buf = new StringBuffer();
		char[] chars = path.toCharArray();
		boolean slashed = false;

		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '/') {
				if (!slashed) {
					slashed = true;
					buf.append(c);
				}
			} else {
				slashed = false;
				buf.append(c);
			}
		}
		return buf.toString();
	}

}
