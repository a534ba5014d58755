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
    Class<?> clazz = reg.defineProxyClass(className, resource, null);
    return clazz;
  }

  /**
   * Strict mode looks up through the registration, lenient mode through the registry. With neither
   * mode nothing is found. A null result and a StacklessRuntimeException both give null.
   */
  static FallbackClassLocator locate(ClassLoaderRegistration reg, String className) {
    if (reg.getResourceRegistry().isStrictLookup()) {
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

    } else if (reg.getResourceRegistry().isLenientLookup()) {
      Resource resource = null;
      try {
        resource = reg.getResourceRegistry().lookupEntry(className);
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
