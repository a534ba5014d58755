/*
 * Holds what collectPlugins returns: the names of plugin classes that passed their checks, and one
 * combined resource source over their jars.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

public class PluginSet {
  public final Set<String> pluginClassNames;
  public final ResourceSource resourceSource;
  
  public PluginSet(Set<String> pluginClassNames, ResourceSource resourceSource) {
    this.pluginClassNames = pluginClassNames;
    this.resourceSource = resourceSource;
  }
}
