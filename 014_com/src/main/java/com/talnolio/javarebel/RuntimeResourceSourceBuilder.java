/*
 * Collects the settings for a RuntimeResourceSource, whose constructor reads these package-private
 * fields directly; setters can be called in any order before build.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

public class RuntimeResourceSourceBuilder {
  ClassLoaderProvider runtime;
  String[] excludedRoots;
  /**
   * Defaults to false; unset references stay null.
   */
  boolean failOnMissing;
  ExtendedResourceSource rebelSource;
  GuardedClassResourceSource resourceSource;
  ResourceSource nativeSource;

  public void setRuntime(ClassLoaderProvider runtime) {
    this.runtime = runtime;
  }

  public void setExcludedRoots(String[] excludedRoots) {
    this.excludedRoots = excludedRoots;
  }

  public void setFailOnMissing(boolean failOnMissing) {
    this.failOnMissing = failOnMissing;
  }

  public void setRebelSource(ExtendedResourceSource rebelSource) {
    this.rebelSource = rebelSource;
  }

  public void setResourceSource(GuardedClassResourceSource resourceSource) {
    this.resourceSource = resourceSource;
  }

  public void setNativeSource(ResourceSource nativeSource) {
    this.nativeSource = nativeSource;
  }

  /**
   * The runtime must be set beforehand, as the constructor calls its getClassLoader; each call
   * builds a new source.
   */
  public RuntimeResourceSource build() {
    return new RuntimeResourceSource(this);
  }

}
