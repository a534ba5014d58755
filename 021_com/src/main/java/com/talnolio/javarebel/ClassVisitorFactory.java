package com.talnolio.javarebel;

/**
 * Creates an {@link InterceptingClassWriter} writing into the given class source.
 */
final class ClassVisitorFactory implements RuntimeFactory {
  /**
   * Each call returns a new writer bound to the given class source.
   */
  public final ClassVisitor create(final ClassSource classSource) {
    return new InterceptingClassWriter(classSource);
  }
}
