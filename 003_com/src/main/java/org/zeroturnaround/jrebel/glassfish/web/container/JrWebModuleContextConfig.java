package org.zeroturnaround.jrebel.glassfish.web.container;

public interface JrWebModuleContextConfig {
  void jrStart();
  void jrBind();
  void jrUnbind();
}
