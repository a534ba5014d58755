/*
 * Resolves a class directly from the context's resource provider. tryCreate returns null when the
 * provider finds nothing, and loadClass uses the two-argument context call, unlike the other
 * references, which pass a third argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class ResourceClassRef implements ResolvedClass {
  private final String name;
  private final Resource resource;

  public ResourceClassRef(String name, Resource resource) {
    this.name = name;
    this.resource = resource;
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings({"unchecked"})
  public Class<?> loadClass(ClassLoaderContext context) throws ClassNotFoundException {
    return context.loadClass(name, resource);
  }

  static ResourceClassRef tryCreate(ClassLoaderContext context, String name) {
    Resource resource = context.getResourceProvider().findResource(name);
    if (resource == null) return null;
    return new ResourceClassRef(name, resource);
  }

}
