/*
 * Immutable map key made of two interned strings, with its hash computed once. Both fields pass
 * through StringCache.intern, so equal contents share one instance, and that lets equals compare
 * by reference.
 */
package com.talnolio.javarebel;

class StringPair {

  public final String owner;
  public final String name;
  public final int cachedHash;

  public StringPair(String owner, String name) {
    this.owner = StringCache.intern(owner);
    this.name = StringCache.intern(name);
    // The hash is 31 * owner.hashCode() + name.hashCode(), and a null part counts as 0.
    this.cachedHash = (this.owner != null ? 31 * this.owner.hashCode() : 0) + (this.name != null ? this.name.hashCode() : 0);
  }

  public String getJoined() {
    return getOwner() + getName();
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StringPair that = (StringPair) o;
    return owner == that.owner && name == that.name;
  }

  @Override
  public int hashCode() {
    return cachedHash;
  }
}
