/*
 * Immutable pair of owner and member names that ReloadScope records as changes.
 */
package com.talnolio.javarebel;

public class MemberKey {

  public final String ownerName;
  public final String memberName;

  MemberKey(String type, String name) {
    this.ownerName = type;
    this.memberName = name;
  }
}
