/*
 * Rule that delegates to detectWildFly, which reads the wildfly-* product manifest and yields
 * WildFly or JBoss.
 */
package com.talnolio.javarebel;

class JBossWildFlySupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossWildFlySupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectWildFly();
  }

}
