package com.talnolio.jrebel.conf.bus.agent.impl;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Moves the agent's settings between the settings file and their groups.
 */
public final class AgentConfigUtil {

  /** The agent switches that the Features tab shows. */
  public static final List<String> FEATURES = Arrays.asList(
      "rebel.disable_update", "rebel.usage_reporting", "rebel.stats", "rebel.resource_cache");

  private AgentConfigUtil() {
  }

  /**
   * Each setting goes to its group: rebel.log* to logging, rebel.packages* to packages, the
   * feature switches to features, rebel.&lt;plugin id&gt; to plugins and the rest to custom.
   * Settings not in the file keep their values.
   */
  public static void readFromProperties(Properties props, AgentConfig config) {
    Set<String> pluginKeys = new HashSet<String>();
    for (PluginInfo info : PluginManager.getAllPlugins()) {
      pluginKeys.add("rebel." + info.getId());
    }
    for (String name : props.stringPropertyNames()) {
      PropertyGroup group;
      if (name.startsWith("rebel.log")) {
        group = config.getLogging();
      } else if (name.startsWith("rebel.packages")) {
        group = config.getPackages();
      } else if (FEATURES.contains(name)) {
        group = config.getFeatures();
      } else if (pluginKeys.contains(name)) {
        group = config.getPlugins();
      } else {
        group = config.getCustom();
      }
      group.setProperty(name, props.getProperty(name));
    }
  }

  public static void toProperties(Properties props, AgentConfig config) {
    props.putAll(config.getLogging());
    props.putAll(config.getPackages());
    props.putAll(config.getPlugins());
    props.putAll(config.getFeatures());
    props.putAll(config.getCustom());
  }
}
