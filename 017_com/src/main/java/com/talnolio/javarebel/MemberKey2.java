/*
 * Compact key for a member name plus its JVM type descriptor, storing every string as an index
 * from a shared string cache so equal members compare by integer ids. The constructor splits a
 * method descriptor into argument and return ids, while a field descriptor becomes only a return
 * id. getDescriptor and toKey rebuild the text from those ids, and equals and hashCode work on the
 * ids alone.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

class MemberKey2 {
  public final Integer nameId;
  public Integer[] paramIds;
  public final Integer returnId;

  public MemberKey2(String name, String desc) {
    nameId = StringCache.getIndex(name);
    // A leading '(' marks a method descriptor: "(ILjava/lang/String;)V" yields param ids for "I"
    // and "Ljava/lang/String;" and a return id for "V".
    if (desc.charAt(0) == '(') {
      TypeDescriptor returnType = TypeDescriptor.getReturnType(desc);
      returnId = StringCache.getIndex(returnType.getDescriptor());
      TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(desc);
      paramIds = new Integer[argumentTypes.length];
      for (int i = 0; i < argumentTypes.length; i++) {
        TypeDescriptor type = argumentTypes[i];
        paramIds[i] = StringCache.getIndex(type.getDescriptor());
      }
    } else {
      // Field descriptors leave paramIds null, which getDescriptor and equals treat as "not a
      // method", distinct from a method with zero parameters.
      returnId = StringCache.getIndex(desc);
    }
  }

  /**
   * For name "foo" and descriptor "(I)V" this gives "foo(I)V".
   */
  public String toKey() {
    return getName() + getDescriptor();
  }

  public String getName() {
    return StringCache.getString(nameId);
  }

  public String getDescriptor() {
    if (paramIds != null) {
      String params = join(StringCache.getStrings(paramIds));
      return "(" + params + ')' + StringCache.getString(returnId);
    }
    return StringCache.getString(returnId);
  }

  private static String join(String[] array) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      buffer.append(array[i]);
    }
    return buffer.toString();
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((nameId == null) ? 0 : nameId.hashCode());
    // Null paramIds hash to 0, while an empty array hashes to 1, matching the split that
    // Arrays.equals makes in equals.
    result = prime * result + hashArray(paramIds);
    result = prime * result + ((returnId == null) ? 0 : returnId.hashCode());
    return result;
  }

  private static int hashArray(Object[] objects) {
    final int prime = 31;
    if (objects == null) return 0;
    int result = 1;
    for (int i = 0; i < objects.length; i++) {
      Object e = objects[i];
      result = prime * result + ((e == null) ? 0 : e.hashCode());
    }
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MemberKey2 other = (MemberKey2)obj;
    if (nameId == null) {
      if (other.nameId != null)
        return false;
    } else if (!nameId.equals(other.nameId))
      return false;
    if (!Arrays.equals(paramIds, other.paramIds))
      return false;
    if (returnId == null) {
      if (other.returnId != null)
        return false;
    } else if (!returnId.equals(other.returnId))
      return false;
    return true;
  }
}
