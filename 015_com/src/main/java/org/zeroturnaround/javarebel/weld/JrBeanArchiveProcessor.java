/*
 * Returns implicit bean class names for a beans.xml passed as Object.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Set;

public interface JrBeanArchiveProcessor {

    Set<String> jrGetImplicitBeanClasses(Object beansXml);
}
