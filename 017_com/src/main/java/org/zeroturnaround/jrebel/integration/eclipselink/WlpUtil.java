/*
 * Static helpers for a persistence unit root URL that look up the rebel.xml classpath sources
 * registered for that root. With those sources they build one combined watcher for entity class
 * changes, collect class names, and pick the directory that holds a given file. Each method looks
 * up the sources again, and the only shared state is two filters held in constants.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import java.io.File;
import java.io.UnsupportedEncodingException;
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
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WlpUtil {

private static final PathFilter classFilePathFilter = new ClassFilePathFilter();

private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

/**
 * Combines a watcher on the root itself, added only for file URLs, with one watcher per rebel
 * source directory, and all of them use the entity filter.
 */
public static Watcher buildWatcher(URL rootUrl) {
	List watchers = new ArrayList();
	if (ResourceUtils.isFileURL(rootUrl)) {
	    watchers.add(DirWatcher.make(ResourceUtils.getFile(rootUrl), classFilePathFilter, entityClassFilter, true));
	}

	RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rootUrl);
	if (sources != null) {
	    for (RebelSource rebelSource : sources) {
	        // The class-file filter is joined with the source's own path filter, so only class
	        // files that this source accepts are watched.
	        watchers.add(DirWatcher.make(rebelSource.getDir(), MultiPathFilter.make(new PathFilter[]{classFilePathFilter, new RebelSourcePathFilter(rebelSource)}), entityClassFilter, true));
	    }
	}

	return MultiWatcher.make(watchers);
}

/**
 * If there are no sources the set is empty, and duplicate names across sources collapse into one
 * entry.
 */
public static Set getRebelClasses(URL rootUrl) {
	Set rebelClasses = new HashSet();
	RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rootUrl);
	if (sources != null) {
	    for (RebelSource rebelSource : sources) {
	        for (String path : rebelSource.getAllPaths()) {
	            if (path.endsWith(".class")) {
	            	// For example, "com/a/B.class" becomes "com.a.B", since 6 is the length of
	            	// ".class".
	            	rebelClasses.add(path.substring(0, path.length() - 6).replace('/', '.'));
	        	}
	        }
	    }
	}
	return rebelClasses;
}

/**
 * Checks sources in order and stops at the first one that accepts the path and has the file on
 * disk.
 */
public static URL getRootWithFile(URL rootUrl, String file) {
	RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rootUrl);
	if (sources != null) {
	    for (RebelSource rebelSource : sources) {
	    	if (rebelSource.acceptPath(file) && new File(rebelSource.getDir(), file).exists()) {
	            try {
	                return rebelSource.getDir().toURI().toURL();
	            }
	            catch (MalformedURLException e) {
	            }
	        }
	    }
	}
	return rootUrl;
}

static class EntityClassFilter implements ResourceByteFilter {

    private EntityClassFilter() {
    }

    public boolean accept(String entry, byte[] bytes) {
		if (entry.endsWith(".class")) {
			try {
				// ISO-8859-1 maps each byte to exactly one char, so the search for the descriptor
				// string runs over the raw class bytes.
				return new String(bytes, "ISO-8859-1").contains("Ljavax/persistence/Entity;");
		    }
	        catch (UnsupportedEncodingException e) {
	            // Every Java platform must support ISO-8859-1, so the checked exception is
	            // rethrown as an unchecked one with its cause attached.
	            final IllegalStateException e1 = new IllegalStateException(e.getMessage());
	            e1.initCause(e);
	            throw e1;
	        }
		}
		return false;
    }
}

}
