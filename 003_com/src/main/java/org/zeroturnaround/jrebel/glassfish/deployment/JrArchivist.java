/*
 * Single operation that receives a map of class annotation information when annotations are
 * reread.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.util.Map;

public interface JrArchivist {
  void rereadAnnotations(Map<?, ?> classesAnnotationInfo);
}
