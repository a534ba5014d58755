/*
 * Abstract base for plugin integrations that answers each class-loader plugin query by forwarding
 * it, with the same arguments, to the matching static PluginSupport method. Subclasses supply the
 * rest of PluginIntegration.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.PluginSupport;

@SuppressWarnings("deprecation")
public abstract class BasePluginIntegrationImpl implements PluginIntegration {
  
  public boolean arePluginsDisabled(ClassLoader cl) {
    return PluginSupport.arePluginsDisabled(cl);
  }
  
  /**
   * The inherit flag is passed to PluginSupport unchanged.
   */
  public boolean arePluginsDisabled(ClassLoader cl, boolean inherit) {
    return PluginSupport.arePluginsDisabled(cl, inherit);
  }
  
  public boolean isWebappClassLoader( ClassLoader cl ) {
    return PluginSupport.isWebappClassLoader(cl);
  }
  
  public boolean isWebappClassLoaderPluginsDisabled( ClassLoader cl ) {
    return PluginSupport.isWebappClassLoaderPluginsDisabled( cl );
  }
  
  public void setWebappsClassLoaderPluginsDisabled( ClassLoader cl, boolean b ) {
    PluginSupport.setWebappsClassLoaderPluginsDisabled(cl, b);
  }
  
}
