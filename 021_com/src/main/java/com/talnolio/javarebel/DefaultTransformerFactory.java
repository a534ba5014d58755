package com.talnolio.javarebel;

final class DefaultTransformerFactory
  implements RuntimeFactory
{
  /**
   * Each call returns a new ClassVisitorImpl writing into cs.
   */
  public final ClassVisitor create(ClassSource cs)
  {
    return new ClassVisitorImpl(cs);
  }
}
