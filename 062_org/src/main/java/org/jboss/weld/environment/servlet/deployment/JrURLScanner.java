/*
 * Contract for scanning directories into caller-supplied sets of class names and classpath URLs.
 */
package org.jboss.weld.environment.servlet.deployment;

import java.io.File;
import java.net.URL;
import java.util.Set;

public interface JrURLScanner
{
	void scanDirectories( File[] dirs, Set<String> classes, Set<URL> classpath );
}
