/*
 * Declares a single operation that takes an untyped annotation map and rereads annotations.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Map;

public interface JrArchivist {

    void rereadAnnotations(Map<?, ?> annotationMap);
}
