/*
 * View of a bean: its class, qualifiers, untyped injection points and id, plus a cleanup from the
 * bean store.
 */
package org.zeroturnaround.javarebel.weld;

import java.lang.annotation.Annotation;
import java.util.Set;

public interface JrRIBean {

    void jrCleanupFromBeanStore();

    Class<?> getBeanClass();

    Set<Annotation> getQualifiers();

    Set<Object> getInjectionPoints();

    String getId();
}
