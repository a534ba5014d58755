package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class FallbackClassLocator implements ClassLocator {
  private final String className;
  private final Resource resource;

  public FallbackClassLocator(String className, Resource resource) {
    this.className = className;
    this.resource = resource;
  }

  @Override
  public String getName() {
    return className;
  }

  @Override
  public Resource getResource() {
    return resource;
  }

  @Override
  public Class<?> loadClass(ClassLoaderRegistration reg) throws ClassNotFoundException {
    return reg.defineProxyClass(className, resource, null);
  }

  /**
   * With a native source the lookup goes through the registration, else with rebel sources through
   * the registry. With neither nothing is found. A null result and a StacklessRuntimeException both
   * give null.
   */
  static FallbackClassLocator locate(ClassLoaderRegistration reg, String className) {
    if (reg.getResourceRegistry().hasNativeSource()) {
      Resource resource = null;
      try {
        resource = reg.lookupResource(className);
        if (resource == null) {
          return null;
        }

        return new FallbackClassLocator(className, resource);
      } catch (StacklessRuntimeException e) {
        // signals no-resource, return null silently
      }

    } else if (reg.getResourceRegistry().hasReloadableClasses()) {
      Resource resource = null;
      try {
        resource = reg.getResourceRegistry().findReloadableClassResource(className);
        if (resource == null) {
          return null;
        }

        return new FallbackClassLocator(className, resource);
      } catch (StacklessRuntimeException e) {
        // signals no-resource, return null silently
      }
    }

    return null;
  }

}
