/*
 * Adapts a ManagedClass to ClassInfoAccess: the locator class name and class loader come from its
 * loaderState, and the class info comes from its classInfo field.
 */
package com.talnolio.javarebel;

final class ClassContextAdapter implements ClassInfoAccess {

  private final ManagedClass context;

  private ClassContextAdapter(ManagedClass context) {
    this.context = context;
  }

  public String getLocatorClassName() {
    return context.loaderState.getLocatorClassName();
  }

  public ClassLoader getClassLoader() {
    return context.loaderState.getClassLoader();
  }

  public RebelClassInfo getClassInfo() {
    return context.classInfo;
  }
}
