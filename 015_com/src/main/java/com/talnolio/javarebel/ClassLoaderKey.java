/*
 * Map key pairing a class name with a class loader compared by identity, not equals. The hash is
 * computed once, as the name's hash plus seven times the loader's identity hash.
 */
package com.talnolio.javarebel;

class ClassLoaderKey {
  private final String name;
  private final ClassLoader classLoader;
  private final int hash;

  ClassLoaderKey(String name, ClassLoader classLoader) {
    this.name = name;
    this.classLoader = classLoader;
    hash = name.hashCode() + 7 * System.identityHashCode(classLoader);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ClassLoaderKey that = (ClassLoaderKey) o;

    return classLoader == that.classLoader && name.equals(that.name);
  }
}
