package com.talnolio.javarebel;

/**
 * ClassTransformer whose wrap puts the given visitor inside ClassVisitorWrapper.
 */
class TransformWrapper implements ClassTransformer {
  /**
   * Wraps a class visitor
   * @return a wrapped class visitor
   */
  public ClassVisitor wrap(ClassVisitor cv) {
    return new ClassVisitorWrapper(cv);
  }
}
