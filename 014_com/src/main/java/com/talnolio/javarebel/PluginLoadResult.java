/*
 * Immutable holder returned by collectPlugins. It pairs the class names of plugins that passed
 * their dependency check and are not disabled with one ResourceSource chaining those plugins'
 * class loader resources. Only the references are final; the set itself can still be changed.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Contains result of plugins initialization.
 * 
 */
public class PluginLoadResult {

  public final Set<String> classNames;
  public final ResourceSource resources;

  public PluginLoadResult(Set<String> classNames, ResourceSource resources) {
    this.classNames = classNames;
    this.resources = resources;
  }
}
