package org.zeroturnaround.jrebel.weld2.weblogic;

import javax.enterprise.context.spi.CreationalContext;

/**
 * Added to WebLogic's WeldBeanManager by WeldBeanManagerCBP: injects an object that WebLogic
 * created again, after its class was reloaded.
 */
public interface JrWeldBeanManager {

  void jrReinject(Object instance, CreationalContext ctx);
}
