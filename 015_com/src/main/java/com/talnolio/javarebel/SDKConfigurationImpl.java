package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class SDKConfigurationImpl extends BaseConfiguration
{

  /**
   * Returns null both when the loader has no registered ClassInfo and when the lookup throws
   * RebelRuntimeException.
   */
  @Override
  public Resource getClassResource(ClassLoader loader, String name) {
    ClassInfo classInfo = ClassInfoRegistry.getRuntime(loader);
    if (classInfo == null)
      return null;
    Resource resource = null;
    try {
      resource = classInfo.getReloadableResource(name);
    } catch (RebelRuntimeException e) {
      // ignore
    }
    return resource;
  }
}
