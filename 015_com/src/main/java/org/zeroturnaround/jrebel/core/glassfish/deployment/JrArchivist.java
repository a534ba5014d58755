/*
 * One void method, rereadAnnotations, taking a wildcard-typed map named classes.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.util.Map;

public interface JrArchivist {
  public void rereadAnnotations(Map<?, ?> classes);
}
