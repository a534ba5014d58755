/*
 * Rule that delegates to detectEap, which reads the EAP product manifest and yields JBoss or
 * WildFly.
 */
package com.talnolio.javarebel;

class JBossEapSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossEapSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectEap();
  }
}
