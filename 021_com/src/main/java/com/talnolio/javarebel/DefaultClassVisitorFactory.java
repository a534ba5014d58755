package com.talnolio.javarebel;

/**
 * Creates the class visitor for a class source.
 */
final class DefaultClassVisitorFactory implements RuntimeFactory {

  /**
   * Returns a new adapter on every call; nothing is cached.
   */
  public ClassVisitor create(ClassSource classSource) {
    return new RebelClassAdapter2( classSource );
  }
  
}
