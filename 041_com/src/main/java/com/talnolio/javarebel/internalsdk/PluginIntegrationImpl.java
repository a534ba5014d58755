/*
 * Supplies the plugin classes loaded at boot and the name of the field that marks startup as done.
 * The extra plugin class is loaded by name once, during class initialization. A loading failure is
 * wrapped in IllegalStateException, which aborts class initialization.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.PluginClasses;
import com.talnolio.javarebel.RebelState;

import java.util.Collection;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

/**
 * Plugin integration implementation.
 * 
 */
public class PluginIntegrationImpl extends BasePluginIntegrationImpl implements PluginIntegration {
  
  private static final Class<?> pluginClass = loadPluginClass();
  
  private static Class<?> loadPluginClass() {
    try {
      return Class.forName("com.talnolio.javarebel.aBp");
    }
    catch (Exception exc) {
      throw new IllegalStateException(exc);
    }
  }
  
  public void validatePlugin(byte[] p_data) {
  }
  
  public Collection<Class<?>> getBootPluginClasses() {
    return PluginClasses.collect(new Class[] { IntegrationPlugin.class, pluginClass });
  }
  
  public String startupDoneCheck() {
    // Returns a field reference rather than a value, e.g.
    // "com.talnolio.javarebel.RebelState.booted".
    return RebelState.class.getName() + ".booted";
  }
  
}
