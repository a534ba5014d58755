/*
 * Rule that delegates to detectJBossBootstrap, which reads lib/jboss-bootstrap.jar and returns
 * null below major version 2.
 */
package com.talnolio.javarebel;

class JBossBootstrapSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossBootstrapSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJBossBootstrap();
  }
}
