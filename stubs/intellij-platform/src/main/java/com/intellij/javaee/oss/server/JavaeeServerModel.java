// Compile-only stand-in for the IntelliJ Ultimate class com.intellij.javaee.oss.server.JavaeeServerModel (server model of the
// open-source application server integrations; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.oss.server;

public abstract class JavaeeServerModel {

  public abstract String getHome();
}
