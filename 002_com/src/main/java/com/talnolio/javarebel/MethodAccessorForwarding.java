/*
 * Names, descriptors and emitters for three helpers on ClassSetHolder.FORWARDING_FACADE_NAME: one
 * tests an object and returns a boolean, one maps a METHOD_DESC value to another, and one takes a
 * class and returns nothing.
 */
package com.talnolio.javarebel;

public class MethodAccessorForwarding {
  public static final String isNoForwardingName = "isNoForwarding";
  public static final String isNoForwardingDesc = "(" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String fixMethodAccessorTargetName = "fixMethodAccessorTarget";
  public static void emitIsNoForwarding(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FORWARDING_FACADE_NAME, isNoForwardingName, isNoForwardingDesc, false);
  }
  /**
   * One method in and one method out, so the call replaces the value on top of the stack without
   * changing the stack depth.
   */
  public static final String fixMethodAccessorTargetDesc = "(" + ClassSetHolder.METHOD_DESC +")" + ClassSetHolder.METHOD_DESC;
  public static final String ensureInitializedName = "ensureInitialized";
  public static void emitFixMethodAccessorTarget(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FORWARDING_FACADE_NAME, fixMethodAccessorTargetName, fixMethodAccessorTargetDesc, false);
  }
  public static final String ensureInitializedDesc = "(" + ClassSetHolder.CLASS_DESC + ")V";
  public static void emitEnsureInitialized(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FORWARDING_FACADE_NAME, ensureInitializedName, ensureInitializedDesc, false);
  }
}
