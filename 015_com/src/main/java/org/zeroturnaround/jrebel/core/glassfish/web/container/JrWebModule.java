/*
 * Declares reinitialization, servlet-instance adding and reinjection operations for implementing
 * classes.
 */
package org.zeroturnaround.jrebel.core.glassfish.web.container;

public interface JrWebModule {

  boolean jrReinitialize();

  void __addServletInstance(Object servletInstance);

  void jrReinject();
}
