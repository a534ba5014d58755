package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.util.Properties;

/**
 * The agent's settings held in memory, starting from the defaults.
 */
public class AgentConfigImpl implements AgentConfig {

  private final PropertyGroup logging = new PropertyGroup();
  private final PropertyGroup packages = new PropertyGroup();
  private final PluginConfig plugins = new PluginConfig();
  private final PropertyGroup features = new PropertyGroup();
  private final PropertyGroup custom = new PropertyGroup();

  public AgentConfigImpl() {
    loadDefaults();
  }

  public PropertyGroup getLogging() {
    return logging;
  }

  public PropertyGroup getPackages() {
    return packages;
  }

  public PluginConfig getPlugins() {
    return plugins;
  }

  public PropertyGroup getFeatures() {
    return features;
  }

  public PropertyGroup getCustom() {
    return custom;
  }

  /**
   * Logging off, no package filters, each embedded plugin as its default, no features or custom
   * settings.
   */
  public void loadDefaults() {
    Properties log = new Properties();
    log.setProperty("rebel.log", "false");
    logging.readValuesFrom(log);
    packages.readValuesFrom(new Properties());
    PluginConfig defaults = new PluginConfig();
    for (PluginInfo info : PluginManager.getAllPlugins()) {
      defaults.setEnabledEmbeddedPlugin(info.getId(), info.isEnabledByDefault());
    }
    plugins.readValuesFrom(defaults);
    features.readValuesFrom(new Properties());
    custom.readValuesFrom(new Properties());
  }

  public void readValuesFrom(AgentConfig other) {
    logging.readValuesFrom(other.getLogging());
    packages.readValuesFrom(other.getPackages());
    plugins.readValuesFrom(other.getPlugins());
    features.readValuesFrom(other.getFeatures());
    custom.readValuesFrom(other.getCustom());
  }

  public Object clone() {
    AgentConfigImpl copy = new AgentConfigImpl();
    copy.readValuesFrom(this);
    return copy;
  }
}
