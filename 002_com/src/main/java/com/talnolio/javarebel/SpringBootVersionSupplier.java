/*
 * Rule that delegates to detectVersionAttribute, which parses Spring-Boot-Version and yields null
 * when that attribute is absent.
 */
package com.talnolio.javarebel;

class SpringBootVersionSupplier implements ServerInfoSupplier {
  final SpringBootDetector detector;

  SpringBootVersionSupplier(SpringBootDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    return detector.detectVersionAttribute();
  }
}
