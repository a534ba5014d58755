/*
 * Per-persistence-unit hooks for building a class watcher, listing class names and locating a root
 * by file.
 */
package org.zeroturnaround.javarebel.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JrPersistenceUnitInfo {
   Watcher buildWatcher();

   Set<String> getRebelClasses();

   URL getRootWithFile(URL root, String fileName);
}
