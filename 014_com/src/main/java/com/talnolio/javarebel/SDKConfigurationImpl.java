/*
 * Overrides two configuration lookups. Class resources are served from the cache of the loader's
 * runtime, and the "javeleon" flag always reads true.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class SDKConfigurationImpl extends AbstractConfiguration {

  @Override
  public Resource getClassResource(ClassLoader classloader, String name) {
    ResourceRuntime state = ClassLoaderRuntimeRegistry.getRuntime(classloader);
    if (state == null)
      return null;
    Resource res = null;
    try {
      // A ClassLoadingException is caught and dropped here. Callers therefore get null both for a
      // loader with no runtime and for a failed lookup.
      res = state.getCachedResource(name);
    } catch (ClassLoadingException e) {
    }
    return res;
  }

  @Override
  public boolean getBoolean(String name) {
    if ("javeleon".equals(name))
    {
      return true;
    }
    return super.getBoolean(name);
  }
}
