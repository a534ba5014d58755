package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class InterfaceVisitor extends DelegatingClassVisitor {
  InterfaceVisitor(ClassVisitor cv) {
    super(cv);
  }
}
