/*
 * Describes one method by name, descriptor, access flags and position, and decides once whether
 * its descriptor refers to a type that ReloadSupport includes. Instances compare by all four
 * identifying values, and the signature can be set after construction.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import com.talnolio.reload.ReloadSupport;

public final class ResolvedMethod {
  private final String name;
  private final String descriptor;
  public final int access;
  public final int index;
  /**
   * Only a positive answer is cached. A method found not reloadable is checked again on each call.
   */
  private volatile boolean resolved = false;
  private volatile String signature = null;

  ResolvedMethod(String name, String descriptor, int access, int index) {
    // Interning means equal names share one string instance.
    this.name = StringCache.intern(name);
    this.descriptor = StringCache.intern(descriptor);
    this.access = access;
    this.index = index;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResolvedMethod)) {
      return false;
    }
    ResolvedMethod other = (ResolvedMethod) o;
    // The index takes part in equality, so the same method at another position is not equal.
    return (index == other.index) && (access == other.access) && getName().equals(other.getName()) && getDescriptor().equals(other.getDescriptor());
  }

  @Override
  public int hashCode() {
    // This combines the same four values that equals compares, so equal objects get equal hashes.
    return getName().hashCode() + 31 * getDescriptor().hashCode() + 31 * access + 31 * index;
  }

  @Override
  public String toString() {
    return index + ":" + Modifier.toString(access) + ":" + getName() + getDescriptor();
  }

  public boolean isStatic() {
    return AccessFlags.isStatic(access);
  }

  public boolean isFinal() {
    return AccessFlags.isFinal(access);
  }

  public boolean isPublic() {
    return AccessFlags.isPublic(access);
  }

  public boolean isPrivate() {
    return AccessFlags.isPrivate(access);
  }

  public boolean isAbstract() {
    return AccessFlags.isAbstract(access);
  }

  public boolean isSynthetic() {
    return AccessFlags.isSynthetic(access);
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public boolean isReloadable() {
    if (resolved) return true;

    // The type built from the whole descriptor is checked first, and then each argument type in
    // order. The first match sets the cache and returns.
    if (isReloadableType(TypeDescriptor.getType(getDescriptor()))) {
      resolved = true;
      return true;
    }

    for (TypeDescriptor type : TypeDescriptor.getArgumentTypes(getDescriptor())) {
      if (isReloadableType(type)) {
        resolved = true;
        return true;
      }
    }

    return false;
  }

  private static boolean isReloadableType(TypeDescriptor type) {
    // sort 9: array, sort 10: object
    if (type.getSort() == TypeDescriptor.ARRAY) {
      // Array types are judged by their element type, so for example an array of an included class
      // counts as reloadable.
      type = type.getElementType();
    }
    return type.getSort() == TypeDescriptor.OBJECT && ReloadSupport.isIncluded(type.getClassName());
  }
}
