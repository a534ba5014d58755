/*
 * Rule that delegates to detectNifi, which parses the nifi-nar-utils jar's Implementation-Version
 * into a NIFI result.
 */
package com.talnolio.javarebel;

class NiFiInfoSupplier implements ServerInfoSupplier {
  final NiFiDetector detector;

  NiFiInfoSupplier(NiFiDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectNifi();
  }
}
