/*
 * Names, descriptors and emitters for four int-returning helpers on
 * ClassSetHolder.OBJECT_HASHES_NAME; each emitter writes one INVOKESTATIC that consumes its
 * arguments and leaves one int.
 */
package com.talnolio.javarebel;

public class HashCodeForwarding {
  public static final String getClassHashCodeName = "getClassHashCode";
  public static final String getClassHashCodeDesc = "(" + ClassSetHolder.CLASS_DESC + ")I";
  public static final String getIdentityHashCodeName = "getIdentityHashCode";
  public static void emitGetClassHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.OBJECT_HASHES_NAME, getClassHashCodeName, getClassHashCodeDesc, false);
  }
  /**
   * getIdentityHashCode accepts any OBJECT_DESC value, while getObjectHashCode below narrows its
   * parameter to VERSIONED_BASE_DESC, so the stack value must already have that type.
   */
  public static final String getIdentityHashCodeDesc = "(" + ClassSetHolder.OBJECT_DESC + ")I";
  public static final String getObjectHashCodeName = "getObjectHashCode";
  public static void emitGetIdentityHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.OBJECT_HASHES_NAME, getIdentityHashCodeName, getIdentityHashCodeDesc, false);
  }
  public static final String getObjectHashCodeDesc = "(" + ClassSetHolder.VERSIONED_BASE_DESC + ")I";
  public static final String getArrayHashCodeName = "getArrayHashCode";
  public static void emitGetObjectHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.OBJECT_HASHES_NAME, getObjectHashCodeName, getObjectHashCodeDesc, false);
  }
  /**
   * An object and an int, both pushed before the call, returning an int.
   */
  public static final String getArrayHashCodeDesc = "(" + ClassSetHolder.OBJECT_DESC + "I)I";
  public static void emitGetArrayHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.OBJECT_HASHES_NAME, getArrayHashCodeName, getArrayHashCodeDesc, false);
  }
}
