/*
 * Rule that delegates to detectTitle, which needs the Implementation-Title Spring Boot and an
 * Implementation-Version.
 */
package com.talnolio.javarebel;

class SpringBootTitleSupplier implements ServerInfoSupplier {
  final SpringBootDetector detector;

  SpringBootTitleSupplier(SpringBootDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectTitle();
  }
}
