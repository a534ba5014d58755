package com.talnolio.javarebel;

/**
 * Registered for PerVmAdvice; applies the same PublicMethodInstrumenter.
 */
final class PerVmAdviceProcessor implements ClassVisitorFactory {

  public ClassVisitor createVisitor(ClassVisitor parent) {
    return new PublicMethodInstrumenter(parent);
  }
}
