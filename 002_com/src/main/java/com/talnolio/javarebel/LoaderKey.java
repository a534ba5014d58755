/*
 * Map key that pairs a class loader, compared by identity, with a resource name in slash form.
 * Dots become slashes, so com.a.B and com/a/B give the same key. equals uses an exact class check,
 * consistent with the identity-based hashCode.
 */
package com.talnolio.javarebel;

class LoaderKey {
  private final ClassLoader loader;
  private final String resourceName;

  LoaderKey(ClassLoader loader, String resourceName) {
    this.loader = loader;
    this.resourceName = resourceName.replace('.', '/');
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(loader) ^ resourceName.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != LoaderKey.class) {
      return false;
    }

    LoaderKey that = (LoaderKey) o;
    return this.loader == that.loader && this.resourceName.equals(that.resourceName);
  }
}
