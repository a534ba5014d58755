/*
 * Returns the implicit bean class names found for a given archive.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.Set;

public interface JrBeanArchiveProcessor {

  Set<String> jrGetImplicitBeanClasses(Object archive);

}
