package com.talnolio.javarebel;

/**
 * Registered for PerVmAdvice; applies the same PublicMethodInstrumenter.
 */
final class PerVmAdviceProcessor implements ClassVisitorFactory {

  public afV createVisitor(afV parent) {
    return new PublicMethodInstrumenter(parent);
  }
}
