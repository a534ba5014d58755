/*
 * Holds plugin class names together with the resource source their classes come from; both
 * references are stored as passed.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

public class PluginCollection {

  public final Set<String> classNames;

  public final ResourceSource resourceSource;

  public PluginCollection(Set<String> classNames, ResourceSource resourceSource) {
    this.classNames = classNames;
    this.resourceSource = resourceSource;
  }
}
