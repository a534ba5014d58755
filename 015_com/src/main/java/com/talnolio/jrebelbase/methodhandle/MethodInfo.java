/*
 * Describes a method for forwarded invocation: the class meta of its owner, taken from
 * ClassMeta.forClass, the member ref, which supplies the name and access flags, and a MethodType,
 * which supplies the parameter and return types.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.MemberRef;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.invoke.MethodType;

class MethodInfo {

  private final ClassMeta meta;
  private final MemberRef member;
  private final MethodType methodType;

  MethodInfo(Class<?> clazz, MemberRef member, MethodType methodType) {
    this.meta = ClassMeta.forClass(clazz);
    this.member = member;
    this.methodType = methodType;
  }

  public String getName() {
    return member.getName();
  }

  public Class<?>[] getParameterTypes() {
    return methodType.parameterArray();
  }

  public Class<?> getReturnType() {
    return methodType.returnType();
  }

  public int getModifiers() {
    return member.access;
  }

  public ClassMeta getMeta() {
    return meta;
  }
}
