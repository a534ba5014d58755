/*
 * Rule that delegates to detectJettyStart, which accepts start.jar only when its Main-Class is
 * Jetty's launcher.
 */
package com.talnolio.javarebel;

class JettyStartSupplier implements ServerInfoSupplier {
  final JettyDetector detector;

  JettyStartSupplier(JettyDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectJettyStart();
  }
}
