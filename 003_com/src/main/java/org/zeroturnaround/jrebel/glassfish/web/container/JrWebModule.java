package org.zeroturnaround.jrebel.glassfish.web.container;

public interface JrWebModule {
  void jrReinject();
  boolean jrReinitialize();
  void __addServletInstance(Object servlet);
}
