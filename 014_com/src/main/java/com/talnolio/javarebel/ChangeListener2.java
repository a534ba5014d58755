/*
 * Records one method of a class as an interned name-and-descriptor id, its access flags, its
 * position and an optional replacement name set from outside. Name and descriptor are decoded
 * through MemberIndex on every call, so equality and hashing work on the decoded strings rather
 * than on the id. referencesLoader looks through the return and parameter types of the descriptor,
 * unwrapping arrays, to find a type that ReloadRegistry treats as versioned.
 */
package com.talnolio.javarebel;

/**
 * A method identifier with an optional replacement name.
 */
public final class ChangeListener2 {

  /**
   * Id from MemberIndex; an equal name and descriptor pair passed to indexOfBoxed gets back the id
   * it was first given.
   */
  private final int nameAndDescId;
  public final int access;
  /**
   * Set by MethodInfos.addMethod to the list size before the append, so it equals the entry's
   * position in that list.
   */
  public final int index;
  private boolean resolved = false;
  private String replacement = null;

  ChangeListener2(String name, String descriptor, int access, int index) {
    this.nameAndDescId = MemberIndex.indexOfBoxed(name, descriptor);
    this.access = access;
    this.index = index;
  }

  public String getDescriptor() {
    return MemberIndex.descriptorOf(nameAndDescId);
  }

  public String getName() {
    return MemberIndex.nameOf(nameAndDescId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ChangeListener2))
      return false;
    ChangeListener2 fi = (ChangeListener2) o;
    // The two int comparisons run first and short-circuit, so the strings are decoded only when
    // index and access already agree.
    return index == fi.index && access == fi.access && getName().equals(fi.getName()) && getDescriptor().equals(fi.getDescriptor());
  }

  @Override
  public int hashCode() {
    // Built from the same four values that equals compares, so equal instances always hash alike.
    return getName().hashCode() + 31 * getDescriptor().hashCode() + 31 * access + 31 * index;
  }

  public boolean isStatic() {
    return AccessFlags.isStatic(access);
  }

  public boolean isPrivate() {
    return AccessFlags.isPrivate(access);
  }

  public String getReplacement() {
    return replacement;
  }

  public void setReplacement(String replacement) {
    this.replacement = replacement;
  }

  // true if the return type or any parameter type is a versioned class; a positive result is cached
  public boolean referencesLoader() {
    if (resolved) {
      return true;
    }

    TypeDescriptor resultDescriptor = TypeDescriptor.getReturnType(getDescriptor());
    if (isLoaderType(resultDescriptor)) {
      this.resolved = true;
      return true;
    }

    TypeDescriptor[] descriptors = TypeDescriptor.getArgumentTypes(getDescriptor());
    for (TypeDescriptor descriptor : descriptors) {
      if (isLoaderType(descriptor)) {
        this.resolved = true;
        return true;
      }
    }

    // A false result is not stored, so each later call parses the descriptor again.
    return false;
  }

  private boolean isLoaderType(TypeDescriptor descriptor) {
    // sort 9 is an array, sort 10 an object type
    while (descriptor.getSort() == 9) {
      // Repeats until the type is not an array, so the test below applies to the element type of
      // any array depth.
      descriptor = descriptor.getElementType();
    }
    return descriptor.getSort() == 10 && ReloadRegistry.isVersionedName(descriptor.getInternalName());
  }
}
