/*
 * Describes a class member by modifiers, name, descriptor and exception names. KeyUtils packs name
 * and descriptor into one integer key, HashUtil turns exception names into keys, and the getters
 * turn these keys back into strings. Equality and hashing use only the name key, so two
 * descriptors with the same name and descriptor are equal whatever their modifiers or exceptions.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Descriptor for class methods and their return types and arguments.
 */
public class MemberDescriptor {

  private int modifiers;
  private final Integer nameKey;
  /**
   * Remains null unless the four-argument constructor is used; modifiers remain 0 when only the
   * two-argument constructor runs.
   */
  private Integer[] exceptionKeys;

  public MemberDescriptor(String name, String desc) {
    this.nameKey = KeyUtils.toKey(name, desc);
  }

  public MemberDescriptor(int modifiers, String name, String desc) {
    this(name, desc);
    this.modifiers = modifiers;
  }

  public MemberDescriptor(int modifiers, String name, String desc, String[] exceptions) {
    this(modifiers, name, desc);
    this.exceptionKeys = HashUtil.toKeys(exceptions);
  }

  public String getName() {
    return KeyUtils.getName(nameKey);
  }

  public String getReturnType() {
    return KeyUtils.getReturnType(nameKey);
  }
  
  public int getModifiers() {
    return modifiers;
  }

  public String[] getExceptions() {
    return HashUtil.toStrings(exceptionKeys);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(Modifier.toString(modifiers));
    sb.append(" ");
    sb.append(getReturnType());
    // The return type is appended directly before the name, with no separator between them.
    sb.append(getName());
    return sb.toString();
  }

  public int hashCode() {
    return nameKey.hashCode();
  }

  public boolean equals(Object obj){
    if (this == obj){
      return true;
    }
    if (obj == null){
      return false;
    }
    if (getClass() != obj.getClass()){
      return false;
    }
    MemberDescriptor other = (MemberDescriptor) obj;
    if (nameKey == null) {
      if (other.nameKey != null){
        return false;
      }
    } else if (!nameKey.equals(other.nameKey)){
      return false;
    }
    return true;
  }
}
