// Compile-only stand-in for the IntelliJ Ultimate class com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel (WebLogic
// run configuration model; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.weblogic.runDebug.configuration;

public abstract class WeblogicModel {

  public String DOMAIN_PATH;
}
