/*
 * Mutable holder whose fields the ResourceLookup constructor reads directly; each setter only
 * stores its value and build passes the builder itself, so later setter calls affect only lookups
 * built afterwards.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

public class ResourceLookupBuilder {

  ClassLoaderProvider runtimeInfo;

  String[] sourceRoots;

  boolean strict;

  ResourceAccess rebelSource;

  GuardedClassResourceSource nativeSource;

  ResourceSource resourceSource;

  /**
   * Becomes the built lookup's initial disabled flag.
   */
  boolean cacheEnabled;


  public void setRuntimeInfo(ClassLoaderProvider runtimeInfo) {
    this.runtimeInfo = runtimeInfo;
  }

  public void setSourceRoots(String[] sourceRoots) {
    this.sourceRoots = sourceRoots;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void setRebelSource(ResourceAccess rebelSource) {
    this.rebelSource = rebelSource;
  }

  public void setNativeSource(GuardedClassResourceSource nativeSource) {
    this.nativeSource = nativeSource;
  }

  public void setResourceSource(ResourceSource resourceSource) {
    this.resourceSource = resourceSource;
  }

  public void setCacheEnabled(boolean enabled) {
    cacheEnabled = enabled;
  }

  /**
   * runtimeInfo must be set first, since the constructor calls its getClassLoader.
   */
  public ResourceLookup build() {
    return new ResourceLookup(this);
  }

}
