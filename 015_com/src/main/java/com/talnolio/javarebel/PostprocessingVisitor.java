package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class PostprocessingVisitor extends DelegatingClassVisitor {
  PostprocessingVisitor(ClassVisitor cv) {
    super(cv);
  }
}
