package org.zeroturnaround.jrebel.glassfish.web.container;

public interface JrWebContainer {

  void jrReinject(JrWebModule deployment, Object context);

}
