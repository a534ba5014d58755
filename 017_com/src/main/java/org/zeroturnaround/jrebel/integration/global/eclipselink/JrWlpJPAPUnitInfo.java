/*
 * Exposes watcher building, rebel class listing and file-root lookup, matching WlpUtil's helpers
 * minus their root argument.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JrWlpJPAPUnitInfo {

  public Watcher buildWatcher();
  
  public Set getRebelClasses();
  
  public URL getRootWithFile(URL root, String path);
}
