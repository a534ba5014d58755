package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class FrameAddingVisitor extends DelegatingClassVisitor {
  FrameAddingVisitor(ClassVisitor cv) {
    super(cv);
  }
}
