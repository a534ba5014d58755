package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class RecordVisitor extends DelegatingClassVisitor {
  RecordVisitor(ClassVisitor cv) {
    super(cv);
  }
}
