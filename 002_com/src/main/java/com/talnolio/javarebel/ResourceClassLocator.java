/*
 * Finds a class by exact name in the registration's resource registry and defines it from that
 * resource. locate returns null when there is none, so ClassLocators moves on to the next locator.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class ResourceClassLocator implements ClassLocator {
  private final String className;
  private final Resource resource;

  public ResourceClassLocator(String className, Resource resource) {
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
    return reg.defineFromResource(className, resource);
  }

  static ResourceClassLocator locate(ClassLoaderRegistration reg, String className) {
    Resource resource = reg.getResourceRegistry().getClassResource(className);
    if (resource != null) {
      return new ResourceClassLocator(className, resource);
    }

    return null;
  }

}
