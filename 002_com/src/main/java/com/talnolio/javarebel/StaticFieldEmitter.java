/*
 * Appends static calls to three helpers on ClassSetHolder.STATIC_FIELD_ACCESS_NAME: a boolean
 * query taking a class and an int, a void store taking an Object, a class and a String, and a load
 * taking a class and a String that returns an Object.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the static field helpers.
public class StaticFieldEmitter {

  public static final String isStaticFieldInitNeededMethod = "isStaticFieldInitNeeded";

  public static final String isStaticFieldInitNeededDescriptor = "(" + ClassSetHolder.CLASS_DESC + "I)Z";

  public static void emitIsStaticFieldInitNeeded(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.STATIC_FIELD_ACCESS_NAME, isStaticFieldInitNeededMethod, isStaticFieldInitNeededDescriptor, false);
  }

  public static final String putStaticMethod = "putStatic";

  /**
   * The value comes first, so code replacing a putstatic keeps the value already on the stack and
   * pushes the class and name after it. Primitive values must be boxed.
   */
  public static final String putStaticDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + ")V";

  public static void emitPutStatic(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.STATIC_FIELD_ACCESS_NAME, putStaticMethod, putStaticDescriptor, false);
  }

  public static final String getStaticMethod = "getStatic";

  /**
   * The Object result must be cast or unboxed before code expecting a specific type can use it.
   */
  public static final String getStaticDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitGetStatic(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.STATIC_FIELD_ACCESS_NAME, getStaticMethod, getStaticDescriptor, false);
  }
}
