/*
 * Sort key for a class member, ordered by name and then descriptor; index is carried along but
 * never compared, so keys differing only in index compare as equal.
 */
package com.talnolio.javarebel;

class MemberKey implements Comparable {
  final String name;
  final int index;
  final String descriptor;

  MemberKey(String name, int index, String descriptor) {
    this.name = name;
    this.index = index;
    this.descriptor = descriptor;
  }

  public int compareTo(Object obj) {
    MemberKey memberKey = (MemberKey) obj;

    // order by name, then descriptor
    int result = name.compareTo(memberKey.name);
    if (result == 0) {
      result = descriptor.compareTo(memberKey.descriptor);
    }
    return result;
  }
}
