package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.PluginSwitches;

/**
 * Plugin enablement checks shared by plugin integrations.
 */
public abstract class BasePluginIntegrationImpl implements PluginIntegration {

  /**
   * Every check delegates to PluginSwitches and this class keeps no state; PluginIntegrationImpl
   * adds plugin validation, boot classes and the startup check.
   */
  public boolean arePluginsDisabled(ClassLoader cl) {
    return PluginSwitches.arePluginsDisabled(cl);
  }

  public boolean arePluginsDisabled(ClassLoader cl, boolean isWebAppClassLoader) {
    return PluginSwitches.arePluginsDisabled(cl, isWebAppClassLoader);
  }

  public boolean isWebappClassLoader(ClassLoader cl) {
    return PluginSwitches.isWebappClassLoader(cl);
  }

  public boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl) {
    return PluginSwitches.isWebappClassLoaderPluginsDisabled(cl);
  }

  public void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean disabled) {
    PluginSwitches.setWebappsClassLoaderPluginsDisabled(cl, disabled);
  }

}
