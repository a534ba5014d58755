package org.zeroturnaround.jrebel.jaxb.java6.reload;

import java.util.Set;

/**
 * Implemented by the instrumented JAXBContextImpl.
 */
public interface JrContext {

  /**
   * Classes the context was created for; their hierarchies decide which reloads mark it dirty.
   */
  Set<Class<?>> jrGetBeanClasses();

  JaxbContextReloader jrGetReloader();
}
