// Compile-only stand-in for the IntelliJ Ultimate class com.intellij.j2ee.webSphere.configuration.WebSphereVersionUtil (not in
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.j2ee.webSphere.configuration;

import com.intellij.javaee.appServerIntegrations.ApplicationServer;

public class WebSphereVersionUtil {

  public static WebSphereVersion createVersion(ApplicationServer server) {
    throw new UnsupportedOperationException("provided by the IDE");
  }
}
