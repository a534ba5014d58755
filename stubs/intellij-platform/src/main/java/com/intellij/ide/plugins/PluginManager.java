// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.plugins.PluginManager (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManager {

  private PluginManager() {
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    return PluginManagerCore.getPlugin(id);
  }
}
