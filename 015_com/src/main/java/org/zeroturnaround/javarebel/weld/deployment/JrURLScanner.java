/*
 * Single-method contract taking directories, a package set and a URL set to scan.
 */
package org.zeroturnaround.javarebel.weld.deployment;

import java.io.File;
import java.net.URL;
import java.util.Set;

public interface JrURLScanner {

    void scanDirectories(File[] directories, Set<String> packages, Set<URL> classList);
}
