// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.options.ConfigurableProvider (newer than openapi 7.0.3);
// the IDE provides the real one.
package com.intellij.openapi.options;

public abstract class ConfigurableProvider {

  public abstract Configurable createConfigurable();

  public boolean canCreateConfigurable() {
    return true;
  }
}
