/*
 * Rule that delegates to detectJettyMaven, which reads the plugin jar named after the base
 * directory.
 */
package com.talnolio.javarebel;

class JettyMavenSupplier implements ServerInfoSupplier {
  final JettyDetector detector;

  JettyMavenSupplier(JettyDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJettyMaven();
  }
}
