/*
 * Rule that delegates to detectJBossSystem, which reads lib/jboss-system.jar and returns null
 * below major version 2.
 */
package com.talnolio.javarebel;

class JBossSystemSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossSystemSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJBossSystem();
  }
}
