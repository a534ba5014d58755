package com.talnolio.javarebel;

/**
 * Creates the class visitor for a class source.
 */
final class DefaultClassVisitorFactory implements ClassWriterFactory {

  /**
   * Returns a new adapter on every call; nothing is cached.
   */
  public ClassVisitor create(ClassWriter classSource) {
    return new RebelClassAdapter2( classSource );
  }
  
}
