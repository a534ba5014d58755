package org.zeroturnaround.javarebel.integration.jaxb;

import java.util.Set;

/**
 * Implemented by the instrumented JAXB context class. The reloader reaches it only through this
 * interface.
 */
public interface JrContext {
  // reload hooks added to the JAXB context
  Set<Class<?>> jrGetBeanClasses();

  JrContext jrNewInstance() throws Exception;
}
