/*
 * Declares setting and clearing a current handler method object.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

public interface JrRequestMappingHandlerMapping {

  public void jrSetCurrentHandlerMethod(Object handlerMethod);

  public void jrClearCurrentHandlerMethod();

}
