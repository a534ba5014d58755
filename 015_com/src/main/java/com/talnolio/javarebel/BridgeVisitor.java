package com.talnolio.javarebel;

/**
 * Bridge step of BaseTransformStrategy.wrapBase, on when ClassTransformation retries a class
 * whose code grew too large. It passes every event on unchanged; method splitting is not done.
 */
class BridgeVisitor extends DelegatingClassVisitor {
  private final String name;
  private final int maxCodeLength;

  BridgeVisitor(ClassVisitor cv, String name, int maxCodeLength) {
    super(cv);
    this.name = name;
    this.maxCodeLength = maxCodeLength;
  }
}
