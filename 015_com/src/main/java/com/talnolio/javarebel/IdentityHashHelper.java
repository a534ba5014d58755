/*
 * Names two static int-returning methods on KnownNames.IDENTITY_HASHES_INTERNAL, one taking a
 * Class and one an Object, and emits invokestatic (opcode 184) calls to them.
 */
package com.talnolio.javarebel;

/**
 * Helpers for calling the identity hash code methods.
 *
 */
public class IdentityHashHelper {  

  public static final String getClassHashCodeName = "getClassHashCode";
  public static final String getClassHashCodeDesc = "(" +
      KnownNames.CLASS_DESC +
    ")I";
  
  public static void emitGetClassHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.IDENTITY_HASHES_INTERNAL, getClassHashCodeName, getClassHashCodeDesc, false);
  }
  
  public static final String getIdentityHashCodeName = "getIdentityHashCode";
  /**
   * One reference in and one int out, so the call leaves the stack depth unchanged.
   */
  public static final String getIdentityHashCodeDesc = "(" +
      KnownNames.OBJECT_DESC +
    ")I";
  
  public static void emitGetIdentityHashCode(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.IDENTITY_HASHES_INTERNAL, getIdentityHashCodeName, getIdentityHashCodeDesc, false);
  }

}
