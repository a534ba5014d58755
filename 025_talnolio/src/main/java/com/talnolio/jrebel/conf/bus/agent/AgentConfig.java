package com.talnolio.jrebel.conf.bus.agent;

/**
 * The agent's settings that the wizard edits, in groups: logging, packages, plugins, features and
 * custom settings.
 */
public interface AgentConfig extends Cloneable {

  PropertyGroup getLogging();

  PropertyGroup getPackages();

  PluginConfig getPlugins();

  PropertyGroup getFeatures();

  PropertyGroup getCustom();

  /** The settings of a fresh installation. */
  void loadDefaults();

  void readValuesFrom(AgentConfig other);

  Object clone();
}
