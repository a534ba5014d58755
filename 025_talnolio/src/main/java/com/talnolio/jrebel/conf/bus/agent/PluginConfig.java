package com.talnolio.jrebel.conf.bus.agent;

import java.util.Collection;

/**
 * Which of the agent's embedded plugins are on: the setting rebel.&lt;plugin id&gt; for each
 * plugin, "true" or "false".
 */
public class PluginConfig extends PropertyGroup {

  private static final long serialVersionUID = 1L;

  public boolean isEnabledEmbeddedPlugin(String id) {
    return getBoolean("rebel." + id, false);
  }

  public void setEnabledEmbeddedPlugin(String id, boolean enabled) {
    setProperty("rebel." + id, String.valueOf(enabled));
  }

  /**
   * Exactly the plugins given are on; every other plugin named in the group is turned off.
   */
  public void setEnabledEmbeddedPlugins(Collection<String> ids) {
    for (String name : stringPropertyNames()) {
      setProperty(name, "false");
    }
    for (String id : ids) {
      setEnabledEmbeddedPlugin(id, true);
    }
  }
}
