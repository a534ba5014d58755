/*
 * Creates, for each ClassWriter it is given, a ProxyClassWriter wrapping it, bound to the class
 * name and runtime fixed at construction.
 */
package com.talnolio.javarebel;

/**
 * Class dependent visitor factory.
 */
class ClassResourceVisitorFactory implements ClassWriterFactory {

  private final String className;

  private final RebelRuntime config;

  ClassResourceVisitorFactory(RebelRuntime config, String className) {
    this.config = config;
    this.className = className;
  }

  public ClassVisitor create(ClassWriter bcw) {
    return new ProxyClassWriter(bcw, className, config);
  }
}
