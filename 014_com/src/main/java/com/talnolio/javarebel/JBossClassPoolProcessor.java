package com.talnolio.javarebel;

/**
 * Registered for JBossClDelegatingClassPool; rewrites it with PublicMethodInstrumenter.
 */
final class JBossClassPoolProcessor implements ClassVisitorFactory {

  public afV createVisitor(afV parent) {
    return new PublicMethodInstrumenter(parent);
  }

}
