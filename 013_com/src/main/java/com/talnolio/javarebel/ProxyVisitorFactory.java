/*
 * Creates, for each ClassWriter it is given, a ClassRedefinitionVisitor wrapping it, bound to the
 * class name and runtime fixed at construction.
 */
package com.talnolio.javarebel;

/**
 * Factory for ClassRedefinitionVisitor instances of a class.
 */
class ProxyVisitorFactory implements ClassWriterFactory {

  private final String className;

  private final RebelRuntime config;

  ProxyVisitorFactory(RebelRuntime config, String className) {
    this.config = config;
    this.className = className;
  }

  public ClassVisitor create(ClassWriter bcw) {
    return new ClassRedefinitionVisitor(bcw, className, config);
  }
}
