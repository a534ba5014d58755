package com.talnolio.javarebel;

/**
 * Closes the bridge step (BaseTransformStrategy.wrapBase); it passes every event on to the
 * BridgeVisitor unchanged.
 */
class BridgeFinishingVisitor extends DelegatingClassVisitor {
  BridgeFinishingVisitor(BridgeVisitor cv) {
    super(cv);
  }
}
