/*
 * Completes the plugin integration: besides the inherited PluginState queries, it names the boot
 * plugin classes and the startup key, and accepts plugin bytes without checking them. The second
 * boot class is resolved by name once, when this class initializes.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassCollections;
import com.talnolio.jrebelbase.VmBooted;

import java.util.Collection;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

public class PluginIntegrationImpl extends BasePluginIntegrationImpl implements PluginIntegration {
  private static final Class<?> pluginClass = loadPluginClass();

  private static Class<?> loadPluginClass() {
    try {
      return Class.forName("com.talnolio.javarebel.ayY");
    } catch (Exception e) {
      // A missing class makes this class fail to initialize, with the lookup error kept as the
      // cause.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void validatePlugin(byte[] bytes) {
    // ignore
  }

  @Override
  public Collection<Class<?>> getBootPluginClasses() {
    return ClassCollections.asList(new Class[]{IntegrationPlugin.class, pluginClass});
  }

  @Override
  public String startupDoneCheck() {
    // The key is VmBooted's class name followed by ".booted".
    return VmBooted.class.getName() + ".booted";
  }
}
