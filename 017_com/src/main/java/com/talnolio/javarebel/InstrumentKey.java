/*
 * Map key pairing a class name with a loader by identity, so the same name under two loaders gives
 * two distinct keys.
 */
package com.talnolio.javarebel;

class InstrumentKey {
  private final String name;
  private final ClassLoader loader;
  private final int hash;

  InstrumentKey(String cname, ClassLoader loader) {
    this.name = cname;
    this.loader = loader;
    // Uses the loader's identity hash to match equals, which compares loaders by reference.
    hash = name.hashCode() + 7 * System.identityHashCode(loader);
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof InstrumentKey)) {
      return false;
    }
    InstrumentKey key = (InstrumentKey) obj;
    return (this.loader == key.loader) && name.equals(key.name);
  }
}
