/*
 * Declares one void method taking a JrWebModule and a servlet object.
 */
package org.zeroturnaround.jrebel.core.glassfish.web.container;

public interface JrWebContainer {

  void jrReinject(JrWebModule webModule, Object servlet);
}
