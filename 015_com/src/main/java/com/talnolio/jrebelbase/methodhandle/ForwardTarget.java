/*
 * Holds what a reflectively forwarded call needs: the owner's ClassMeta, a field-table entry and
 * the call's MethodType. MethodHandleTargets.forwardInvoke reads these through the getters.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.FieldInfo;
import com.talnolio.jrebelbase.ClassMeta;

import java.lang.invoke.MethodType;

class ForwardTarget {
  private final ClassMeta owner;
  private final MethodType methodType;
  private final FieldInfo member;

  ForwardTarget(Class<?> owner, FieldInfo member, MethodType methodType) {
    this.owner = ClassMeta.forClass(owner);
    this.member = member;
    this.methodType = methodType;
  }

  /**
   * The member's descriptor is what gets returned as the name.
   */
  public String getName() {
    return member.getDescriptor();
  }

  public Class<?>[] getParameterTypes() {
    return methodType.parameterArray();
  }

  public Class<?> getReturnType() {
    return methodType.returnType();
  }

  /**
   * The member's raw flags value serves as the kind.
   */
  public int getKind() {
    return member.flags;
  }

  public ClassMeta getOwner() {
    return owner;
  }

}
