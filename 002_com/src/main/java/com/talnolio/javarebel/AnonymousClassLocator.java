/*
 * Builds a locator for a class whose name the reload support maps to another versioned name: the
 * resource is looked up under that mapped name, but the class is defined as a proxy under the
 * requested name.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadSupport;

import org.zeroturnaround.javarebel.Resource;

class AnonymousClassLocator implements ClassLocator {
  private final String className;
  private final Resource resource;

  public AnonymousClassLocator(String className, Resource resource) {
    this.className = className;
    this.resource = resource;
  }

  @Override
  public String getName() {
    return className;
  }

  @Override
  public Class<?> loadClass(ClassLoaderRegistration reg) throws ClassNotFoundException {
    return reg.defineProxyClass(className, resource, null);
  }

  @Override
  public Resource getResource() {
    return resource;
  }

  static AnonymousClassLocator locateAnonymous(ClassLoaderRegistration reg, String className) {
    String anonymous = ReloadSupport.resolveVersionedName(className, reg.getClassLoader());
    if (className.equals(anonymous)) {
      return null;
    }

    ClassLocators.LOG.info("{} replaced anonymous class '{}' with '{}'.", reg.getName(), className, anonymous);
    Resource resource = null;
    // A StacklessRuntimeException here counts as no resource and falls through to the null return
    // below.
    try {
      resource = reg.lookupResource(anonymous);
    } catch (StacklessRuntimeException e) {
    }
    if (resource == null) {
      return null;
    }

    return new AnonymousClassLocator(className, resource);
  }
}
