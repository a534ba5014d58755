package com.talnolio.javarebel;

/**
 * Registered for JBossClDelegatingClassPool; rewrites it with PublicMethodInstrumenter.
 */
final class JBossClassPoolProcessor implements ClassVisitorFactory {

  public ClassVisitor createVisitor(ClassVisitor parent) {
    return new PublicMethodInstrumenter(parent);
  }

}
