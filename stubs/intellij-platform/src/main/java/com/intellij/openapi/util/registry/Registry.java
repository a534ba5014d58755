// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.registry.Registry (newer than
// openapi 7.0.3); the IDE provides the real one. Here the registry is an in-memory map of keys to values.
package com.intellij.openapi.util.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {

  private static final Map<String, RegistryValue> values = new ConcurrentHashMap<String, RegistryValue>();

  private Registry() {
  }

  public static RegistryValue get(String key) {
    return values.computeIfAbsent(key, RegistryValue::new);
  }

  public static boolean is(String key) {
    return get(key).asBoolean();
  }
}
