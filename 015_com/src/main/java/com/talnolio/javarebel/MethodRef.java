package com.talnolio.javarebel;

/**
 * A method by owner (internal name), name and descriptor. Equal owner, name and descriptor make
 * equal refs, so sets of them answer ClassDescriptor.hasOverriddenMethod and hasCalledMethod.
 */
public final class MethodRef {

  private final String owner;
  private final String name;
  private final String descriptor;

  public MethodRef(String owner, String name, String descriptor) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof MethodRef))
      return false;
    MethodRef other = (MethodRef) o;
    return owner.equals(other.owner) && name.equals(other.name) && descriptor.equals(other.descriptor);
  }

  @Override
  public int hashCode() {
    return (owner.hashCode() * 31 + name.hashCode()) * 31 + descriptor.hashCode();
  }

  @Override
  public String toString() {
    return owner + "." + name + descriptor;
  }
}
