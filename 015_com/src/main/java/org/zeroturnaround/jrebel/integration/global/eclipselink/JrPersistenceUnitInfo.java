/*
 * Declares three operations: building a Watcher, resolving a root URL from a URL and a resource
 * name, and listing class names.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JrPersistenceUnitInfo {
  Watcher buildWatcher();
  
  URL getRootWithFile(URL url, String resource);
  
  Set<String> getRebelClasses();
}
