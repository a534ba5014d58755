/*
 * Contract added to fast class generators: regenerate under a new class name and register the
 * resulting proxies.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

public interface JrFastClassGenerator {

  void jrSetClassName(String instance);

  Object jrGetStrategy();

  void jrRegisterProxy(Class<?> proxy);

}
