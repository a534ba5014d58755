// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.plugins.PluginManagerCore (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManagerCore {

  private PluginManagerCore() {
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    throw new UnsupportedOperationException("provided by the IDE");
  }
}
