/*
 * Appends a static call to getMethodModifiers on ClassSetHolder.METHOD_MODIFIERS_NAME. The call
 * consumes an int, a METHOD_DESC-typed value and a byte array, pushed in that order, and leaves an
 * int.
 */
package com.talnolio.javarebel;

// Emits an invokestatic (opcode 184) call to getMethodModifiers.
public class MethodModifiersEmitter {

  public static final String getMethodModifiersMethod = "getMethodModifiers";

  public static final String getMethodModifiersDescriptor = "(I" + ClassSetHolder.METHOD_DESC + "[B)I";

  public static void emitGetMethodModifiers(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.METHOD_MODIFIERS_NAME, getMethodModifiersMethod, getMethodModifiersDescriptor, false);
  }
}
