// Compile-only stand-in for the IntelliJ Ultimate interface com.intellij.j2ee.webSphere.configuration.WebSphereVersion (not in
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.j2ee.webSphere.configuration;

public interface WebSphereVersion {

  boolean isUseIbmAlgorithm();
}
