/*
 * Describes one field by its interned name-and-descriptor id, its access flags, its position in
 * the owning list and the constant value given when it was recorded. Equality and hashing use the
 * decoded name and descriptor together with access and index; the value is not part of either.
 */
package com.talnolio.javarebel;

/**
 * A field identifier.
 */
public final class FieldInfo {

  private final int nameAndDescId;
  public final int access;
  public final int index;
  /**
   * Whatever was passed to ClassInfo.addField as cst; it may be null.
   */
  public final Object value;

  FieldInfo(String name, String descriptor, int access, int index, Object value) {
    this.nameAndDescId = MemberIndex.indexOfBoxed(name, descriptor);
    this.access = access;
    this.index = index;
    this.value = value;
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
    if (!(o instanceof FieldInfo))
      return false;
    FieldInfo fi = (FieldInfo) o;
    return index == fi.index && access == fi.access && getName().equals(fi.getName()) && getDescriptor().equals(fi.getDescriptor());
  }

  @Override
  public int hashCode() {
    return getName().hashCode() + 31 * getDescriptor().hashCode() + 31 * access + 31 * index;
  }

  public boolean isPrimitiveType() {
    // Primitive descriptors are a single character such as "I" or "J", while object and array
    // descriptors are longer, e.g. "Ljava/lang/String;".
    return getDescriptor().length() == 1;
  }

  public boolean isStatic() {
    return AccessFlags.isStatic(access);
  }

  /** Static final, non-Javeleon field of a primitive, String or boxed primitive type. */
  public boolean isConstantField() {
    // Example: a static final field with descriptor "I" passes the length test, and a static final
    // String passes the string descriptor test; an instance final field fails at the first check.
    return AccessFlags.isStatic(access) && AccessFlags.isFinal(access) && !ReloadFilters.isJaveleonMember(getName(), access) && (getDescriptor().length() == 1 || getDescriptor().equals(ClassNameConstants.stringDescriptor) || AccessFlags.isBoxedType(getDescriptor()));
  }
}
