package com.talnolio.javarebel;

/**
 * A field or method that a class refers to: owner (internal name), name, descriptor, and whether the
 * reference is special (a static access), which DependencyManager keeps apart from the others.
 */
public final class MemberReference {
  private final String owner;
  private final String name;
  private final String descriptor;
  private final boolean special;

  public MemberReference(String owner, String name, String descriptor, boolean special) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
    this.special = special;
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

  public boolean isSpecial() {
    return special;
  }
}
