/*
 * Adds three operations a persistence-unit info object offers: building a class watcher, listing
 * rebel class names and resolving a file's root.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Exposes additional methods on the PUnitInfo object.
 */
public interface JrWlpJPAPUnitInfo {
  public Watcher buildWatcher();

  public Set<String> getRebelClasses();
  
  public URL getRootWithFile(URL root, String name);
}
