package com.talnolio.javarebel;

/**
 * A fixed step of the transform chain; it passes every event on unchanged.
 */
class LegacyVersionVisitor extends DelegatingClassVisitor {
  LegacyVersionVisitor(ClassVisitor cv) {
    super(cv);
  }
}
