/*
 * Stores a member name and descriptor as StringCache ids. A descriptor starting with '(' is split
 * into a return type id and one id per parameter; any other descriptor is stored whole, with
 * paramIds left null. getDescriptor rebuilds the string from those ids, and equals and hashCode
 * compare only the ids, which is what lets MemberIndex use keys as map keys.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * A member name and descriptor stored as cached string ids; method
 * descriptors are split into a return type id and parameter type ids.
 */
class MemberKey {

  public final Integer nameId;
  public final Integer typeId;
  public Integer[] paramIds;

  public MemberKey(String name, String desc) {
    this.nameId = StringCache.getIndex(name);
    // Example: "(ILjava/lang/String;)V" gives a typeId for "V" and paramIds for "I" and
    // "Ljava/lang/String;"; a field descriptor "I" gives only a typeId. An empty descriptor throws
    // at charAt.
    if (desc.charAt(0) == '(') {
      this.typeId = StringCache.getIndex(TypeDescriptor.getReturnType(desc).getDescriptor());
      TypeDescriptor[] params = TypeDescriptor.getArgumentTypes(desc);
      this.paramIds = new Integer[params.length];
      for (int i = 0; i < params.length; ++i) {
        this.paramIds[i] = StringCache.getIndex(params[i].getDescriptor());
      }
    } else {
      this.typeId = StringCache.getIndex(desc);
    }
  }

  public String nameAndDesc() {
    return getName() + getDescriptor();
  }

  public String getName() {
    return StringCache.getString(nameId);
  }

  public String getDescriptor() {
    // A null paramIds marks a field; a method with no parameters has an empty array and rebuilds
    // as "()V".
    if (paramIds != null) {
      return '(' + join(StringCache.getStrings(paramIds)) + ')' + StringCache.getString(typeId);
    } else {
      return StringCache.getString(typeId);
    }
  }

  private static String join(String[] a) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; ++i) {
      sb.append(a[i]);
    }
    return sb.toString();
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + ((nameId == null) ? 0 : nameId.hashCode());
    // hashArray gives 0 for null and 1 for an empty array, so a field and a no-argument method
    // with the same name and type hash differently.
    result = prime * result + hashArray(paramIds);
    result = prime * result + ((typeId == null) ? 0 : typeId.hashCode());
    return result;
  }

  private static int hashArray(Object[] array) {
    int prime = 31;
    if (array == null)
      return 0;
    int result = 1;
    for (int index = 0; index < array.length; index++) {
      result = prime * result + ((array[index] == null) ? 0 : array[index].hashCode());
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MemberKey other = (MemberKey) obj;
    if (nameId == null) {
      if (other.nameId != null)
        return false;
    } else if (!nameId.equals(other.nameId))
      return false;
    // Arrays.equals treats a null array and an empty array as different, keeping fields and
    // no-argument methods apart.
    if (!Arrays.equals(paramIds, other.paramIds))
      return false;
    if (typeId == null) {
      if (other.typeId != null)
        return false;
    } else if (!typeId.equals(other.typeId))
      return false;
    return true;
  }

}
