/*
 * Keeps an ordered list of name filters and returns the first that excludes a given name or class,
 * or null if none does. register puts new filters ahead of the built-in ProxyClassFilter and
 * ignores one already present, and the copy-on-write list lets lookups iterate while another
 * thread registers.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginRegistry {

  private static final List<NameFilter> plugins = new CopyOnWriteArrayList<>();

  static {
    plugins.add(new ProxyClassFilter());
  }

  public static NameFilter findForName(String name) {
    for (NameFilter plugin : plugins) {
      if (plugin.isExcludedName(name)) {
        return plugin;
      }
    }
    return null;
  }

  public static NameFilter findForClass(Class<?> clazz) {
    for (NameFilter plugin : plugins) {
      if (plugin.isExcludedClass(clazz)) {
        return plugin;
      }
    }
    return null;
  }

  public static void register(NameFilter instance) {
    if (!plugins.contains(instance)) {
      plugins.add(0, instance);
    }
  }
}
