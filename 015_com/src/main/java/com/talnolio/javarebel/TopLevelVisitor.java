package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class TopLevelVisitor extends DelegatingClassVisitor {
  TopLevelVisitor(ClassVisitor cv) {
    super(cv);
  }
}
