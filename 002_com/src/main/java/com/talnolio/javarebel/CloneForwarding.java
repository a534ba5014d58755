/*
 * Emits a static call to the clone helper on ClassSetHolder.CLONE_FACADE_NAME, whose descriptor
 * takes two OBJECT_DESC values and returns one, so the caller must push both first.
 */
package com.talnolio.javarebel;

public class CloneForwarding {

  public static final String cloneName = "clone";
  public static final String cloneDesc = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitClone(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLONE_FACADE_NAME, cloneName, cloneDesc, false);
  }
}
