/*
 * Rule that delegates to detectVersion, which reads glassfish-version.properties and picks
 * GlassFish or Payara.
 */
package com.talnolio.javarebel;

class GlassFishInfoSupplier implements ServerInfoSupplier {
  final GlassFishDetector detector;

  GlassFishInfoSupplier(GlassFishDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectVersion();
  }
}
