/*
 * Rule that delegates to detectResinBoot, which checks resin.jar's Main-Class before using its
 * Implementation-Version.
 */
package com.talnolio.javarebel;

class ResinBootSupplier implements ServerInfoSupplier {
  final ResinDetector detector;

  ResinBootSupplier(ResinDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectResinBoot();
  }
}
