/*
 * Rule that delegates to detectOsgiConfigAdmin, which reads the configadmin bundle version and
 * reports JBoss.
 */
package com.talnolio.javarebel;

class JBossOsgiSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossOsgiSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectOsgiConfigAdmin();
  }
}
