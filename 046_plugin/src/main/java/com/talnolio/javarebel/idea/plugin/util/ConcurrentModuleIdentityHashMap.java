package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.module.Module;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per-module cache keyed by the module's identity (not by equals), safe for use from several
 * threads. computeIfAbsent creates at most one value per module.
 */
public class ConcurrentModuleIdentityHashMap<V> {

  private final Map<Module, V> map = new IdentityHashMap<>();

  public synchronized V computeIfAbsent(Module module, Supplier<? extends V> factory) {
    V value = map.get(module);
    if (value == null) {
      value = factory.get();
      map.put(module, value);
    }
    return value;
  }

  public synchronized V get(Module module) {
    return map.get(module);
  }

  public synchronized V remove(Module module) {
    return map.remove(module);
  }
}
