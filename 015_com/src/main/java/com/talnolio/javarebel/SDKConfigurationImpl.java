package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class SDKConfigurationImpl extends BaseConfiguration
{

  /**
   * Returns null both when the loader has no registered runtime and when the lookup throws
   * RebelRuntimeException.
   */
  @Override
  public Resource getClassResource(ClassLoader loader, String name) {
    ClassLoaderRegistration classInfo = ClassLoaderRegistry.getRuntime(loader);
    if (classInfo == null)
      return null;
    Resource resource = null;
    try {
      resource = classInfo.findResourceFor(name);
    } catch (RebelRuntimeException e) {
      // ignore
    }
    return resource;
  }
}
