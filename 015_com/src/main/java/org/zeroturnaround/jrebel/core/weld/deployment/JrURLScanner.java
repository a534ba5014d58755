/*
 * Scans directories, tracking visited paths and collecting class path URLs.
 */
package org.zeroturnaround.jrebel.core.weld.deployment;

import java.io.File;
import java.net.URL;
import java.util.Set;

public interface JrURLScanner {

  void scanDirectories(File[] dirs, Set<String> visitedPaths, Set<URL> classPathElements);

}
