/*
 * Base for instrumentation strategies: holds the class name, internal name (stored as descriptor),
 * loader and input bytes, and builds a visitor chain; redefinable unless overridden.
 */
package com.talnolio.javarebel;

abstract class InstrumentationStrategy {
  protected final String name;

  protected final String descriptor;

  protected final ClassLoader loader;

  protected final byte[] classBytes;

  InstrumentationStrategy(String name, String descriptor, ClassLoader loader, byte[] classBytes) {
    super();
    this.name = name;
    this.descriptor = descriptor;
    this.loader = loader;
    this.classBytes = classBytes;
  }

  abstract ClassVisitor wrap(ClassVisitor last);

  boolean isRedefinable() {
    return true;
  }

}
