package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class SafeGuardVisitor extends DelegatingClassVisitor {
  SafeGuardVisitor(ClassVisitor cv) {
    super(cv);
  }
}
