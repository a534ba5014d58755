package org.zeroturnaround.jrebel.weld2.weblogic;

import javax.enterprise.context.spi.CreationalContext;

/**
 * Added to WebLogic's ManagedInstance by ManagedInstanceCBP: what the reloader needs to inject the
 * managed object again.
 */
public interface JrManagedInstance {

  Object getInjectionTarget();

  CreationalContext getCreationalContext();
}
