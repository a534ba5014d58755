/*
 * Callback that rebuilds a proxy class from its name, class, superclass and interfaces.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

public interface JrJavassistProxyFactory {

  void regenerate(String s, Class c, Class superClass, Class[] intefaces);

}
