/*
 * Resolves a class whose resource name the reload facade maps to another name: tryCreate succeeds
 * only when the mapping changes the name and the context finds the mapped resource, and loadClass
 * then defines the class under the requested name from that resource.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class AnonymousClassRef implements ResolvedClass {
  private final String name;
  private final Resource resource;

  public AnonymousClassRef(String name, Resource resource) {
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

  static AnonymousClassRef tryCreate(ClassLoaderContext context, String name) {
    String mapped = ReloadFacade.transformResourceName(name, context.getLoader());
    // An unchanged name means no replacement applies, so ClassResolver moves on to its fallback.
    if(name.equals(mapped)){
      return null;
    }
    ClassResolver.coreLogger.info("{} replaced anonymous class '{}' with '{}'.", context.getLoaderName(), name, mapped);
    Resource resource = null;
    try {
      resource = context.findResource(mapped);
    } catch (ResourceNotFoundException ignore) {
    }
    if (resource == null) {
      return null;
    }
    return new AnonymousClassRef(name, resource);
  }
}
