/*
 * Keeps process-wide maps that return one shared source instance per kind and key, holding each
 * through a WeakReference. Once a source is no longer referenced elsewhere and is collected, the
 * next request builds a fresh one, while the cleared reference stays in the map until its key is
 * overwritten. Each map is guarded by locking on the map itself. refreshAll refreshes the live jar
 * and WAR-archive sources.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SourceCache {

	private static final Map<String, Reference<DirectorySource2>> dirCache = new HashMap<String, Reference<DirectorySource2>>();
	private static final Map<String, Reference<JarSource2>> jarCache = new HashMap<String, Reference<JarSource2>>();
	private static final Map<String, Reference<ExplodedWarSource>> warDirCache = new HashMap<String, Reference<ExplodedWarSource>>();
	private static final Map<String, Reference<ArchiveWarSource>> warFileCache = new HashMap<String, Reference<ArchiveWarSource>>();

	public static DirectorySource2 getDirectory(File dir) {
		return getDirectory(dir, null, false);
	}

	public static DirectorySource2 getDirectory(File dir, ResourceFilter filter, boolean mounted) {
		// Lookup and creation happen under the same lock, so two threads asking for the same key
		// receive the same instance.
		String key = dirKey(dir, filter, mounted);
		DirectorySource2 s = null;
		synchronized (dirCache) {
			Reference<DirectorySource2> ref = dirCache.get(key);
			if (ref != null) {
				s = ref.get();
			}
			if (s == null) {
				s = new DirectorySource2(dir, filter, mounted);
				dirCache.put(key, new WeakReference<DirectorySource2>(s));
			}
		}
		return s;
	}

	public static JarSource2 getJar(File jar) {
		return getJarFor(jar, null);
	}

	public static JarSource2 getJarFor(File jar, ResourceFilter filter) {
		String key = jarKey(jar, filter);
		JarSource2 s = null;
		synchronized (jarCache) {
			Reference<JarSource2> ref = jarCache.get(key);
			if (ref != null) {
				s = ref.get();
			}
			if (s == null) {
				s = new JarSource2(jar, filter);
				jarCache.put(key, new WeakReference<JarSource2>(s));
			}
		}
		return s;
	}

	public static ExplodedWarSource getWarDirectory(File dir, boolean multiApp) {
		String key = warKey(dir, multiApp);
		ExplodedWarSource s = null;
		synchronized (warDirCache) {
			Reference<ExplodedWarSource> ref = warDirCache.get(key);
			if (ref != null) {
				s = ref.get();
			}
			if (s == null) {
				s = new ExplodedWarSource(dir, multiApp);
				warDirCache.put(key, new WeakReference<ExplodedWarSource>(s));
			}
		}
		return s;
	}

	public static ArchiveWarSource getWarFile(File warFile, boolean multiApp) {
		String key = warKey(warFile, multiApp);
		ArchiveWarSource s = null;
		synchronized (warFileCache) {
			Reference<ArchiveWarSource> ref = warFileCache.get(key);
			if (ref != null) {
				s = ref.get();
			}
			if (s == null) {
				s = new ArchiveWarSource(warFile, multiApp);
				warFileCache.put(key, new WeakReference<ArchiveWarSource>(s));
			}
		}
		return s;
	}

	private static String jarKey(File file, ResourceFilter filter) {
		String path = file.getPath();
		// The filter becomes part of the key only when it is non-null and not ACCEPT_ALL, so null
		// and ACCEPT_ALL share the entry "lib/a.jar".
		if (filter != null && !AcceptAllFilter.ACCEPT_ALL.equals(filter)) {
			path += " " + filter;
		}
		return path;
	}

	private static String dirKey(File file, ResourceFilter filter, boolean mounted) {
		if (filter != null && !AcceptAllFilter.ACCEPT_ALL.equals(filter)) {
			// Without a filter, a directory key looks like "classes false"; the mounted flag
			// separates otherwise equal paths.
			return file.getPath() + ' ' + mounted + ' ' + filter;
		} else {
			return file.getPath() + ' ' + mounted;
		}
	}

	private static String warKey(File file, boolean multiApp) {
		// The directory and archive WAR caches use the same key format but live in separate maps,
		// so they never collide.
		return file.getPath() + ' ' + multiApp;
	}

	/**
	 * The two locks are taken one after the other, never together; refresh runs while the lock is
	 * held, so a concurrent getWarFile waits for any unpacking to finish.
	 */
	public static void refreshAll() {
		synchronized (jarCache) {
			for (Reference<JarSource2> ref : jarCache.values()) {
				JarSource2 jar = ref.get();
				if (jar != null) {
					jar.refresh();
				}
			}
		}
		synchronized (warFileCache) {
			for (Reference<ArchiveWarSource> ref : warFileCache.values()) {
				ArchiveWarSource jar = ref.get();
				if (jar != null) {
					jar.refresh();
				}
			}
		}
	}

}
