/*
 * Implements the plugin-enablement queries shared by PluginIntegration implementations by passing
 * each call unchanged to PluginState's static methods, so whatever state they read or change lives
 * in PluginState; subclasses supply the remaining members.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.PluginState;

public abstract class BasePluginIntegrationImpl implements PluginIntegration {
  public boolean arePluginsDisabled(ClassLoader loader) {
    return PluginState.arePluginsDisabled(loader);
  }

  public boolean arePluginsDisabled(ClassLoader loader, boolean isAgent) {
    return PluginState.arePluginsDisabled(loader, isAgent);
  }

  public boolean isWebappClassLoader(ClassLoader loader) {
    return PluginState.isWebappClassLoader(loader);
  }

  public boolean isWebappClassLoaderPluginsDisabled(ClassLoader loader) {
    return PluginState.isWebappClassLoaderPluginsDisabled(loader);
  }

  public void setWebappsClassLoaderPluginsDisabled(ClassLoader loader, boolean flag) {
    PluginState.setWebappsClassLoaderPluginsDisabled(loader, flag);
  }
}
