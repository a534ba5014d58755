// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.plugins.PluginManagerCore (newer than openapi 7.0.3); the IDE provides the real one.
// Here a plug-in is looked up where openapi 7.0.3 keeps them, with the application.
package com.intellij.ide.plugins;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;

public final class PluginManagerCore {

  private PluginManagerCore() {
  }

  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    return ApplicationManager.getApplication().getPlugin(id);
  }
}
