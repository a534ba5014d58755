// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.registry.RegistryValue (newer than
// openapi 7.0.3); the IDE provides the real one. Here a value is a key with a string held in memory.
package com.intellij.openapi.util.registry;

public class RegistryValue {

  private final String key;

  private volatile String value;

  RegistryValue(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public String asString() {
    return value;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(value);
  }

  public void setValue(boolean value) {
    this.value = String.valueOf(value);
  }

  public void setValue(String value) {
    this.value = value;
  }
}
