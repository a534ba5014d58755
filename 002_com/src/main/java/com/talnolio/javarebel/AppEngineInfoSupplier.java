/*
 * Rule that asks the detector's reader for Specification-Version from META-INF/MANIFEST.MF with
 * appengine-tools-api.jar, and parses it into a GAE result.
 */
package com.talnolio.javarebel;

class AppEngineInfoSupplier implements ServerInfoSupplier {
  final AppEngineDetector detector;

  AppEngineInfoSupplier(AppEngineDetector detector) {
    this.detector = detector;
  }

  @Override
  public ServerInfo resolve() {
    String version = detector.getReader().readJarProperty("META-INF/MANIFEST.MF", "Specification-Version", "appengine-tools-api.jar");
    return new ServerInfo(ServerEdition.GAE, ServerVersion.parse(version));
  }
}
