/*
 * Builder contract: rescan classes against modified ones, and add endpoints from path and class
 * sets.
 */
package org.zeroturnaround.javarebel.was.jaxrs;

import java.util.Set;

public interface JrJaxRsModuleInfoBuilder {

    void jrRescan(Set<String> classes, Set<String> modifiedClasses);
    void jrAddEndpoints(Set<String> srvPaths, Set<String> extClasses);
}
