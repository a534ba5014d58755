/*
 * Adds methods to the inherited list, and each method's index is the list size before it was
 * added.
 */
package com.talnolio.javarebel;

public class MemberIndexBuilder extends MethodResolver {

  MemberIndexBuilder(ClassChange classInfo) {
    super(classInfo);
  }

  public ResolvedMethod addMember(String name, String desc, int access) {
    ResolvedMethod member = new ResolvedMethod(name, desc, access, members.size());
    members.add(member);
    return member;
  }
}
