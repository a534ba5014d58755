package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * A selection of plugins to be started. Contains the class names to start and provides resource source for the resources of started plugins. 
 */
public class PluginSelection {

  /** Names of the classes of plugins selected for loading */
  public final Set<String> classNames;

  /** Resource source to resolve selected plugin resources */
  public final ResourceSource resourceSource;

  /**
   * Both are kept as given; collectPlugins passes plugin class names and the combined sources of
   * their loaders.
   */
  public PluginSelection(Set<String> startupPluginNames, ResourceSource plugins) {
    this.classNames = startupPluginNames;
    this.resourceSource = plugins;
  }
}
