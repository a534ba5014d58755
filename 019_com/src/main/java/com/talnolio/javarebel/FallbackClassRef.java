/*
 * Last-resort class resolution: tryCreate picks a lookup path from the flags of the context's
 * resource provider and wraps any resource it finds, and loadClass defines the class under its
 * requested name from that resource.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * Looks the class resource up through the context itself when the provider is primary,
 * otherwise through the provider's fallback lookup when that is enabled.
 */
class FallbackClassRef implements ResolvedClass {
  private final String name;
  private final Resource resource;

  public FallbackClassRef(String name, Resource resource) {
    this.name = name;
    this.resource = resource;
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings({"unchecked"})
  public Class<?> loadClass(ClassLoaderContext context) throws ClassNotFoundException {
    return context.loadClass(name, resource, null);
  }

  /**
   * Returns null when neither provider flag is set, when the lookup returns null, or when it
   * throws ResourceNotFoundException, and ClassResolver.resolve then returns null as well.
   */
  static FallbackClassRef tryCreate(ClassLoaderContext context, String name) {
    if (context.getResourceProvider().isPrimary()) {
      try {
        Resource resource = context.findResource(name);
        if (resource == null) return null;
        return new FallbackClassRef(name, resource);
      } catch (ResourceNotFoundException ignore) {
      }
    } else if (context.getResourceProvider().isFallbackEnabled()) {
      try {
        Resource resource = context.getResourceProvider().findResourceFallback(name);
        if (resource == null) return null;
        return new FallbackClassRef(name, resource);
      } catch (ResourceNotFoundException ignore) {
      }
    }
    return null;
  }  

}
