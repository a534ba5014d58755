/*
 * Rule that delegates to detectResinVersionHeader, which reads the VERSION define from
 * modules/c/src/common/version.h.
 */
package com.talnolio.javarebel;

class ResinVersionHeaderSupplier implements ServerInfoSupplier {
  final ResinDetector detector;

  ResinVersionHeaderSupplier(ResinDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectResinVersionHeader();
  }
}
