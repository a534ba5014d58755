/*
 * Collects the constructor inputs for CachingResourceSource through setters. build hands this
 * builder to the constructor, which reads its package-private fields, so later setter calls don't
 * change a source that was already built.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

public class CachingResourceSourceBuilder {
  ClassLoader classLoader;
  String[] excludedPrefixes;
  boolean nativeOnly;
  ArchiveResourceSource parent;
  GuardedClassResourceSource host;
  ResourceSource resourceSource;
  boolean disabled;

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public void setExcludedPrefixes(String[] excludedPrefixes) {
    this.excludedPrefixes = excludedPrefixes;
  }

  public void setNativeOnly(boolean nativeOnly) {
    this.nativeOnly = nativeOnly;
  }

  public void setParent(ArchiveResourceSource parent) {
    this.parent = parent;
  }

  public void setHost(GuardedClassResourceSource host) {
    this.host = host;
  }

  public void setResourceSource(ResourceSource resourceSource) {
    this.resourceSource = resourceSource;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Fields that were never set keep Java defaults: null references and false flags.
   */
  public CachingResourceSource build() {
    return new CachingResourceSource(this);
  }
}
