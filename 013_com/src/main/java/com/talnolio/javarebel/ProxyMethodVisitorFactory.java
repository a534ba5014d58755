/*
 * Creates, for each ClassWriter it is given, a ClassRedefiner wrapping it, bound to the class name
 * and runtime fixed at construction.
 */
package com.talnolio.javarebel;

/**
 * Factory for ClassRedefiner instances of a class.
 */
class ProxyMethodVisitorFactory implements ClassWriterFactory {

  private final String className;

  private final RebelRuntime config;

  ProxyMethodVisitorFactory(RebelRuntime config, String className) {
    this.config = config;
    this.className = className;
  }

  public ClassVisitor create(ClassWriter bcw) {
    return new ClassRedefiner(bcw, className, config);
  }
}
