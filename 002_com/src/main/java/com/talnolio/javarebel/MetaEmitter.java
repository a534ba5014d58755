/*
 * Appends a static call to getMeta on ClassSetHolder.META_FACADE_NAME. The call takes one
 * CLASS_DESC-typed value from the stack and leaves a CLASS_META_DESC-typed result.
 */
package com.talnolio.javarebel;

// Emits an invokestatic (opcode 184) call to getMeta.
public class MetaEmitter {
  
  public static final String getMetaMethod = "getMeta";
  
  public static final String getMetaDescriptor = "(" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.CLASS_META_DESC + "";
  
  public static void emitGetMeta(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.META_FACADE_NAME, getMetaMethod, getMetaDescriptor, false);
  }
}
