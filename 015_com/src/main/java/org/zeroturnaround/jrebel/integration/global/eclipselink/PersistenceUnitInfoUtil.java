/*
 * Finds the places a persistence unit's classes can come from: the root URL itself and the rebel
 * class path sources registered for it. buildWatcher combines a directory watcher for each place
 * into one watcher, getRebelClasses lists the class names those sources hold, and getRootWithFile
 * picks the source directory that holds a given path. Each method looks the sources up again, and
 * all watchers share the two static filters.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.EntityClassFilter;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class PersistenceUnitInfoUtil {
	/**
	 * Shared by every watcher built here: the path filter screens file names and the byte filter
	 * screens resource contents.
	 */
	private final static PathFilter classFilePathFilter = new ClassFilePathFilter();
	private final static ResourceByteFilter entityClassFilter = new EntityClassFilter();

	public static Watcher buildWatcher(URL rootUrl) {
		List<Watcher> watchers = new ArrayList<Watcher>();

		// The root is watched directly only when it is a file URL naming a directory; any other
		// root adds no watcher of its own.
		if (ResourceUtils.isFileURL(rootUrl)) {
			File file = ResourceUtils.getFile(rootUrl);
			if (file.isDirectory()) {
				watchers.add(DirWatcher.make(file, classFilePathFilter, entityClassFilter, true));
			}
		}

		RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rootUrl);
		if (rebelClassPathSources != null) {
			for (RebelSource rebelSource : rebelClassPathSources) {
				// The class-file filter is combined with the source's own path filter, so only
				// paths this source accepts are watched.
				watchers.add(DirWatcher.make(rebelSource.getDir(), MultiPathFilter.make(classFilePathFilter, new RebelSourcePathFilter(rebelSource)), entityClassFilter, true));
			}
		}

		// The list may be empty when the root is not a directory and has no sources.
		return MultiWatcher.make(watchers);
	}

	public static Set<String> getRebelClasses(URL rootUrl) {
		Set<String> classes = new HashSet<String>();
		RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rootUrl);
		if (rebelClassPathSources != null) {
			for (RebelSource rebelSource : rebelClassPathSources) {
				for (String path : rebelSource.getAllPaths()) {
					if (path.endsWith(".class")) {
						// Strips the six-character ".class" suffix and turns slashes into dots, so
						// "org/example/Foo.class" becomes "org.example.Foo".
						classes.add(path.substring(0, path.length() - 6).replace('/', '.'));
					}
				}
			}
		}
		return classes;
	}
	
	/**
	 * Find the URL which contains given path.
	 * 
	 * @param root initial root URL.
	 * @param classPath the path to find.
	 * @return the URL which contains given path, or the initial root URL if none is found.
	 */
	public static URL getRootWithFile(URL root, String classPath) {
		RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
		if (rebelClassPathSources != null) {
			for (RebelSource rebelSource : rebelClassPathSources) {
				// The first source that accepts the path and has the file on disk wins; a
				// directory whose URL is malformed is skipped and the search continues.
				if (rebelSource.acceptPath(classPath) && new File(rebelSource.getDir(), classPath).exists()) {
					try {
						return rebelSource.getDir().toURI().toURL();
					} catch (MalformedURLException ignore) {
					}
				}
			}
		}
		return root;
	}

}
