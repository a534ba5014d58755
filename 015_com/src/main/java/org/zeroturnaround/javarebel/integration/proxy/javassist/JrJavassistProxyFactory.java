package org.zeroturnaround.javarebel.integration.proxy.javassist;

/**
 * Implemented by instrumented Javassist proxy factories.
 */
public interface JrJavassistProxyFactory {

  /**
   * @param className name of the proxy class to regenerate
   * @param c the proxy class to redefine
   * @param superClass superclass of the proxy class, or null
   * @param interfaces interfaces of the proxy class
   */
  void regenerate(String className, Class<?> c, Class<?> superClass, Class<?>[] interfaces);
}
