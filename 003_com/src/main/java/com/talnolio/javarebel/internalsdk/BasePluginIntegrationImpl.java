package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.f;

/** Base for plugin integration implementations; delegates the plugin checks to the core.
 */
public abstract class BasePluginIntegrationImpl implements PluginIntegration {
  /**
   * Subclasses inherit this; the decision rests entirely with f.arePluginsDisabled.
   */
  @Override
  public boolean arePluginsDisabled(ClassLoader cl) {
    return f.arePluginsDisabled(cl);
  }
}
