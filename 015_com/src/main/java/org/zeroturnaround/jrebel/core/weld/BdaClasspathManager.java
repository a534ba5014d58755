/*
 * Holds one directory watcher per monitored location in a synchronized map, plus a dirty flag.
 * isRescanNeeded ORs the combined change state of all watchers into the flag, so once true it
 * stays true until reset is called. The addDir overloads and merge only add watchers for keys not
 * yet present. When resource integration is disabled, both addDir overloads add nothing.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;

/**
 * Manages classpath for a BeanDeploymentArchive. When rebel.xml is loaded, it is possible to set up mappings between arbitrary locations in local filesystem.
 * All these locations should be included in classpath if content of BeanDeploymentArchive is to be rescanned after changes are detected.
 */
public class BdaClasspathManager {
	private static final Logger log = LoggerFactory.getLogger("Weld2");
	/**
	 * Read once at class initialization, so later changes to the setting are not seen here.
	 */
	private static final boolean enabled = ResourceIntegrationFactory.getInstance().isEnabled();

	private final Map<String, DirWatcher> dirWatchers = Collections.synchronizedMap(new HashMap<>());

	private volatile boolean dirty = false;

	public boolean isRescanNeeded() {
		// Iterating the values of a synchronized map requires holding its lock.
		synchronized (dirWatchers) {
			// Sticky: a change seen on one call keeps the result true on later calls, even if the
			// watchers report nothing new.
			dirty |= MultiWatcher.make(dirWatchers.values()).hasChanged();
			log.info("Rescanning is {}needed for {}", !dirty ? "not " : "", dirWatchers.keySet());
			return dirty;
		}
	}

	public void reset() {
		dirty = false;
	}

	public void addDir(RebelSource rs) {
		if (!enabled) return;

		String key = rs.toString();
		// Keyed by the source's toString, so a later source with the same string keeps the first
		// watcher.
		if (!dirWatchers.containsKey(key)) {
			dirWatchers.put(key, DirWatcher.make(rs.getDir(), new RebelSourcePathFilter(rs)));
			log.info("Weld 2 plugin will monitor rebel source {} for modifications", key);
		}
	}

	public void addDir(File directory) {
		// Null is rejected before the enabled check, so this throws even when integration is
		// disabled.
		if (directory == null) throw new IllegalArgumentException("directory");
		if (!enabled) return;

		Set<File> dirs = SymlinkResolver.resolveSymlinks(directory);

		for (File dir : dirs) {
			// A non-directory path such as an archive file is watched through its parent
			// directory, so several files in one directory share a single key.
			if (!dir.isDirectory()) {
				dir = dir.getParentFile();
			}

			String key = dir.getAbsolutePath();
			if (!dirWatchers.containsKey(key)) {
				dirWatchers.put(key, DirWatcher.make(dir, null));
				log.info("Weld 2 plugin will monitor file {} for modifications", key);
			}
		}
	}

	public boolean hasChangeablePaths() {
		return dirWatchers.size() != 0;
	}

	public void merge(BdaClasspathManager other) {
		// Locks the other map while iterating it; the watcher objects themselves are shared
		// between both managers, not recreated.
		synchronized(other.dirWatchers) {
			for (Map.Entry<String, DirWatcher> entry : other.dirWatchers.entrySet()) {
				if (!dirWatchers.containsKey(entry.getKey())) {
					dirWatchers.put(entry.getKey(), entry.getValue());
					log.info("Weld 2 plugin will monitor {} for modifications (merged)", entry.getKey());
				}
			}
		}
	}

	public void destroy() {
		// Does not clear the dirty flag; reset does that separately.
		dirWatchers.clear();
	}
}
