/*
 * Supplies a collection of classes through a single accessor.
 */
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Collection;

public interface JrReloadableBeanClassSource {

  public Collection<Class<?>> jrGetReloadableBeanClasses();

}
