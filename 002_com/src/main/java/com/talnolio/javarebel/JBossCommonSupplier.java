/*
 * Rule that delegates to detectJBossCommon, which reads lib/jboss-common.jar and returns null
 * below major version 2.
 */
package com.talnolio.javarebel;

class JBossCommonSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossCommonSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJBossCommon();
  }
}
