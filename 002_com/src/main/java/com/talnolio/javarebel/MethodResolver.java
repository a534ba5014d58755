/*
 * Holds a class's methods as an ordered list with linear lookup by name and descriptor. The
 * one-argument constructor gives a mutable list for MemberIndexBuilder to fill. The two-argument
 * constructor copies a filled builder into an unmodifiable snapshot with a synchronized key set,
 * and that key set is what addKey and containsMethod use.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MethodResolver {

  protected final List<ResolvedMethod> members;
  protected final ClassChange classInfo;
  protected final Set<String> memberKeys;

  MethodResolver(ClassChange classInfo) {
    this.classInfo = classInfo;
    this.members = new ArrayList<ResolvedMethod>();
    // Instances built this way have no key set, so addKey and containsMethod need an instance made
    // by the other constructor.
    this.memberKeys = null;
  }


  MethodResolver(ClassChange classInfo, MemberIndexBuilder members) {
    this.classInfo = classInfo;
    // The list is copied, so additions to the builder after this point are not seen.
    this.members = Collections.unmodifiableList(new ArrayList<ResolvedMethod>(members.members));
    this.memberKeys = Collections.synchronizedSet(new HashSet<String>(1));
  }


  private ResolvedMethod findMemberIn(String name, String desc, List<ResolvedMethod> list) {
    // This is a linear scan that returns the first match, or null when nothing matches.
    for (ResolvedMethod member : list) {
      if (member.getName().equals(name) && member.getDescriptor().equals(desc)) {
        return member;
      }
    }
    return null;
  }


  public ResolvedMethod findMember(String name, String desc) {
    return findMemberIn(name, desc, members);
  }

  public ResolvedMethod getMemberAt(int index) {
    return members.get(index);
  }

  public void addKey(String name, String descriptor) {
    // The key is the name followed by the descriptor, for example "run" and "()V" give "run()V".
    memberKeys.add(name + descriptor);
  }

  private boolean containsKey(String name, String descriptor) {
    return memberKeys.contains(name + descriptor);
  }

  public boolean containsMethod(Method method) {
    return containsKey(method.getName(), TypeDescriptor.getMethodDescriptor(method));
  }

  public List<ResolvedMethod> getMembers() {
    return members;
  }


  public boolean isEmpty() {
    return members.isEmpty();
  }

  public int size() {
    return members.size();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() == o.getClass()) {
      // Two resolvers are equal only when their classes are the same and their method lists are
      // equal in order.
      return ((MethodResolver) o).members.equals(members);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return members.hashCode();
  }


  public static ResolvedMethod findMemberOf(Class<?> clazz, String name, String desc) {
    MethodResolver resolver = forClass(clazz);
    return (resolver != null) ? resolver.findMember(name, desc) : null;
  }

  public static MethodResolver forClass(Class<?> clazz) {
    ClassChange classChange = ClassChange.getClassInfo(clazz);
    // This returns null when ClassChange has no record for the class.
    return classChange != null ? classChange.getMethods() : null;
  }
}
