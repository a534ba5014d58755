/*
 * Lets the reloader list a context's bean classes and rebuild it.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.reload;

import java.util.Set;

public interface JrContext {
  public Set<Class<?>> jrGetBeanClasses();
  public JrContext jrNewInstance() throws Exception;
}
