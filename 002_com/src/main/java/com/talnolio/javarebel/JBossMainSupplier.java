/*
 * Rule that delegates to detectJBossMain, which reads lib/jboss-main.jar and returns null below
 * major version 2.
 */
package com.talnolio.javarebel;

class JBossMainSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossMainSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJBossMain();
  }
}
