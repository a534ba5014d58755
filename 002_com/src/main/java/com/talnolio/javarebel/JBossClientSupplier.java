/*
 * Rule that delegates to detectJBossClient, which reads bin/client/jboss-client.jar and returns
 * null below major version 2.
 */
package com.talnolio.javarebel;

class JBossClientSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossClientSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJBossClient();
  }
}
