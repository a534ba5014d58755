/*
 * Declares a bean type accessor and a per-class reload check.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

public interface JrHandlerMethod {

  public Class<?> getBeanType();

  public boolean jrShouldReload(Class<?> c);

}
