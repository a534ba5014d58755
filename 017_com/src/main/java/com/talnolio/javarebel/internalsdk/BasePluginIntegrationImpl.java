package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.SDKIntegrationImpl;

/**
 * Plugin enablement checks shared by plugin integrations.
 */
public abstract class BasePluginIntegrationImpl implements PluginIntegration {

  /**
   * Every check delegates to SDKIntegrationImpl and this class keeps no state; PluginIntegrationImpl
   * adds plugin validation, boot classes and the startup check.
   */
  public boolean arePluginsDisabled(ClassLoader cl) {
    return SDKIntegrationImpl.arePluginsDisabled(cl);
  }

  public boolean arePluginsDisabled(ClassLoader cl, boolean isWebAppClassLoader) {
    return SDKIntegrationImpl.arePluginsDisabled(cl, isWebAppClassLoader);
  }

  public boolean isWebappClassLoader(ClassLoader cl) {
    return SDKIntegrationImpl.isWebappClassLoader(cl);
  }

  public boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl) {
    return SDKIntegrationImpl.isWebappClassLoaderPluginsDisabled(cl);
  }

  public void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean disabled) {
    SDKIntegrationImpl.setWebappsClassLoaderPluginsDisabled(cl, disabled);
  }

}
