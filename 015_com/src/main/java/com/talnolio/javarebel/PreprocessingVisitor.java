package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class PreprocessingVisitor extends DelegatingClassVisitor {
  PreprocessingVisitor(ClassVisitor cv) {
    super(cv);
  }
}
