// Compile-only stand-in for the IntelliJ Ultimate class com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel (WebSphere
// run configuration model; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.j2ee.webSphere.runDebug.configuration;

public abstract class WebSphereModel {

  public String PROFILE_PATH;
  public String CELL_NAME;
  public String NODE_NAME;
  public String SERVER_NAME;

  public abstract String getHome();
}
