// Compile-only stand-in for the IntelliJ Ultimate interface com.intellij.javaee.appServerIntegrations.ApplicationServer (a configured
// application server; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.appServerIntegrations;

public interface ApplicationServer {

  String getName();
}
