/*
 * Rule that delegates to detectFeaturePack, which reads the feature-pack jar manifest and returns
 * null below major version 2.
 */
package com.talnolio.javarebel;

class JBossFeaturePackSupplier implements ServerInfoSupplier {
  final JBossDetector detector;

  JBossFeaturePackSupplier(JBossDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectFeaturePack();
  }
}
