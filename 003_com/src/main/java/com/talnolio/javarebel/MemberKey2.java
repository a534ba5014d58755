/*
 * Immutable value key built from a target class, a member name, a declaring class and a boolean,
 * suitable for hash-based maps.
 */
package com.talnolio.javarebel;

class MemberKey2 {

  /**
   * Final fields keep the hash stable while a key sits in a map.
   */
  final Class targetClass;

  final String memberName;

  final Class declaringClass;

  final boolean flag;

  public MemberKey2(Class targetClass, String memberName, Class declaringClass, boolean flag) {
    this.targetClass = targetClass;
    this.memberName = memberName;
    this.declaringClass = declaringClass;
    this.flag = flag;
  }

  /**
   * Uses the same four fields as equals, so equal keys hash alike. The boolean adds 1231 or 1237,
   * as Boolean.hashCode does, and null fields add 0.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((memberName == null) ? 0 : memberName.hashCode());
    result = prime * result + (flag ? 1231 : 1237);
    result = prime * result + ((targetClass == null) ? 0 : targetClass.hashCode());
    result = prime * result + ((declaringClass == null) ? 0 : declaringClass.hashCode());
    return result;
  }

  /**
   * The exact class must match, so a subclass instance is never equal. Null fields count as equal
   * only to null. For example, keys that differ only in flag are unequal.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final MemberKey2 other = (MemberKey2) obj;
    if (memberName == null) {
      if (other.memberName != null)
        return false;
    }
    else if (!memberName.equals(other.memberName))
      return false;
    if (flag != other.flag)
      return false;
    if (targetClass == null) {
      if (other.targetClass != null)
        return false;
    }
    else if (!targetClass.equals(other.targetClass))
      return false;
    if (declaringClass == null) {
      if (other.declaringClass != null)
        return false;
    }
    else if (!declaringClass.equals(other.declaringClass))
      return false;
    return true;
  }

}
