/*
 * Interface for a persistence unit to supply a change watcher, its rebel class names, and a
 * resolved root URL.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JrWlpJPAPUnitInfo {
    Watcher buildWatcher();

    Set getRebelClasses();

    URL getRootWithFile(URL url, String file);
}
