/*
 * Value record for a field: name, type descriptor, declaring class and modifiers. equals and
 * hashCode use only the name and descriptor, so entries for the same field from different owners
 * are equal, and a HashSet keeps one per name and type.
 */
package com.talnolio.javarebel;

/**
 * Information about field. Contains field type and class where field was originally defined.
 */
public class FieldInfo3 {
  public final String name;
  public final String descriptor;
  public final Class owner;
  public final int modifiers;
  private FieldInfo3(String name, String desc, Class owner, int modifiers) {
    this.name = name;
    this.descriptor = desc;
    this.owner = owner;
    this.modifiers = modifiers;
  }
  public boolean equals(Object obj) {
    if (!(obj instanceof FieldInfo3))
      return false;
    FieldInfo3 that = (FieldInfo3)obj;
    return this.name.equals(that.name) && this.descriptor.equals(that.descriptor);
  }
  public int hashCode() {
    return name.hashCode() ^ descriptor.hashCode();
  }
  FieldInfo3(String name, String desc, Class owner, int modifiers, FindLoadedClassAction ignored) {
    this(name, desc, owner, modifiers);
  }
}
