/*
 * Declares lookup of a scoped instance by name.
 */
package org.zeroturnaround.javarebel.spring.web;

public interface JrAbstractRequestAttributesScope {

  public Object jrGetScopedInstance(String name);

}
