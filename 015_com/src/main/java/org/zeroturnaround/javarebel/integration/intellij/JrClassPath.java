package org.zeroturnaround.javarebel.integration.intellij;

import java.net.URL;

/**
 * Gives the URL of a resource found on the class path.
 */
public interface JrClassPath {
    /**
     * Returns null when the class path has no such resource.
     */
    URL jrGetClassResourceURL(String resourceName);
}
