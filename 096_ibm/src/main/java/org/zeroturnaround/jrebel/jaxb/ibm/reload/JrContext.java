/*
 * Gives the reloader access to an instrumented context's bean classes and reloader.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import java.util.Set;

public interface JrContext {
  Set<Class<?>> jrGetBeanClasses();

  JaxbContextReloader jrGetReloader();
}
