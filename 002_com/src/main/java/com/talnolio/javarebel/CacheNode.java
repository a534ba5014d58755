/*
 * Lazily builds a tree that mirrors a servlet context's resource paths, with one
 * ServletResourceEntry per node. getResource splits a path on '/' and walks down one child per
 * segment. Each node loads its children on first lookup through getResourcePaths and keys them by
 * name relative to the parent. If a child is not found and the node's resource reports a
 * modification, the children are reloaded once and the lookup is retried.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

class CacheNode {

	final ServletContextSource cache;
	protected final ServletResourceEntry resource;
	/**
	 * Null until the first lookup; afterwards it is either a populated map or a shared empty map.
	 */
	protected Map<String, CacheNode> children;

	public CacheNode(ServletContextSource cache, ServletResourceEntry resource) {
		this.cache = cache;
		this.resource = resource;
	}

	public ServletResourceEntry getResource(String path) {
		CacheNode node = findNode(path);
		return node == null ? null : node.resource;
	}

	private CacheNode findNode(String path) {
		if (path == null) {
			return null;
		}

		// An empty path resolves to this node itself, while a null path resolves to nothing.
		if ("".equals(path)) {
			return this;
		}
		return resolve(StringUtils.split(path, '/'));
	}

	private CacheNode resolve(String[] path) {
		return resolveFrom(path, 0);
	}

	private CacheNode resolveFrom(String[] path, int start) {
		if (start == path.length) {
			return this;
		} else {
			CacheNode child = findChild(path, start);
			// Only the last segment may name a file; every earlier segment must be a directory, so
			// "a/b.txt/c" yields null when b.txt is a file.
			if (child != null && (start >= path.length - 1 || child.resource.isDirectory())) {
				return child.resolveFrom(path, start + 1);
			} else {
				return null;
			}
		}
	}

	/**
	 * Synchronized on the node, so children are loaded and replaced by one thread at a time.
	 */
	private synchronized CacheNode findChild(String[] path, int start) {
		// Builds this node's own path from the segments before start; at the root, where start is
		// 0, this is the empty path, which loadChildren turns into "/".
		String p = StringUtils.join(path, '/', 0, start);
		if (children == null) {
			children = loadChildren(cache.getContext(), p);
		}
		CacheNode child = children.get(path[start]);
		// The reload happens only on a miss, and only when the resource reports a change, so
		// repeated misses on an unchanged directory do not rescan.
		if (child == null && resource.checkModified()) {
			children = loadChildren(cache.getContext(), p);
			child = children.get(path[start]);
		}
		return child;
	}

	private Map<String, CacheNode> loadChildren(RebelServletContext context, String path) {
		// Normalises the path to the "/dir/" form, with a leading and a trailing slash, before
		// passing it to getResourcePaths.
		String p = "/" + path;
		if (!p.endsWith("/")) {
			p += "/";
		}
		// exit sits in the finally block, so every enter is paired with an exit even when the scan
		// throws.
		NestingGuard.enter();
		try {
			Map<String, CacheNode> res = scanChildren(context, p);
			return res.isEmpty() ? Collections.<String, CacheNode> emptyMap() : res;
		} catch (RuntimeException e) {
			ServletContextSource.log.error("Exception while fetching servlet context cache for '{}'", p, e);
			throw e;
		} finally {
			NestingGuard.exit();
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, CacheNode> scanChildren(RebelServletContext context, String path) {
		Map<String, CacheNode> res = new LinkedHashMap<String, CacheNode>();
		Set<String> paths = context.getResourcePaths(path);
		if (paths != null) {
			for (String p : paths) {
				boolean isDir = p.endsWith("/");
				ServletResourceEntry r = new ServletResourceEntry(cache, p, isDir);
				// Strips the parent prefix and any trailing slash, so "/WEB-INF/lib/" listed under
				// "/WEB-INF/" becomes "lib"; an empty result means the listed path is the parent
				// itself, and it is skipped.
				String relative = StringUtils.removeSuffix(StringUtils.stripPrefix(p, path), "/");
				if (relative.length() != 0) {
					res.put(relative, new CacheNode(cache, r));
				} else {
					if (ServletContextSource.log.isTraceEnabled()) {
						ServletContextSource.log.info("Skipping - '{}' is not a child of '{}', found from {}", p, path,
								MiscUtil.identityToString(context));
					} else {
						ServletContextSource.log.info("Skipping - '{}' is not a child of '{}'", p, path);
					}
				}
			}

			// When the listing of /WEB-INF/ lacks "classes" but getResource still resolves
			// /WEB-INF/classes/, a directory node for it is added.
			if ("/WEB-INF/".equals(path) && res.get("classes") == null) {
				try {
					if (context.getResource("/WEB-INF/classes/") != null) {
						ServletResourceEntry r = new ServletResourceEntry(cache, "/WEB-INF/classes/", true);
						res.put("classes", new CacheNode(cache, r));
					}
				} catch (MalformedURLException e) {
					ServletContextSource.log.warn(null, e);
				}
			}

		}
		return res;
	}
}
