/*
 * Immutable holder of a member's access value, name and desc; they are set once in the constructor
 * and exposed only through getters.
 */
package com.talnolio.javarebel;

class MemberInfo4 {

  private final int access;
  private final String name;
  private final String desc;

  MemberInfo4(final int access, final String name, final String desc) {
    this.access = access;
    this.name = name;
    this.desc = desc;
  }

  int getAccess() {
    return access;
  }

  String getName() {
    return name;
  }

  String getDesc() {
    return desc;
  }
}
