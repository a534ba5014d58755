/*
 * Appends static calls to three helpers on ClassSetHolder.VAR_HANDLE_FACADE_NAME, each taking a
 * MethodHandles.Lookup first and returning a VarHandle. Because the Lookup leads, a stack prepared
 * for a virtual call on a Lookup with the remaining arguments already has the shape these static
 * calls consume.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the var handle helpers.
public class VarHandleEmitter {

  public static final String findVarHandleMethod = "findVarHandle";

  /**
   * findVarHandle and findStaticVarHandle share this descriptor: Lookup, class, String name,
   * class. Four values are consumed, and only the target name differs.
   */
  public static final String findVarHandleDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/VarHandle;" + "";

  public static void emitFindVarHandle(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VAR_HANDLE_FACADE_NAME, findVarHandleMethod, findVarHandleDescriptor, false);
  }

  public static final String findStaticVarHandleMethod = "findStaticVarHandle";

  public static final String findStaticVarHandleDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + "Ljava/lang/invoke/VarHandle;" + "";

  public static void emitFindStaticVarHandle(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VAR_HANDLE_FACADE_NAME, findStaticVarHandleMethod, findStaticVarHandleDescriptor, false);
  }

  public static final String unreflectVarHandleMethod = "unreflectVarHandle";

  /**
   * unreflectVarHandle needs just two stack values, the Lookup and a FIELD_DESC-typed value.
   */
  public static final String unreflectVarHandleDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;" + ClassSetHolder.FIELD_DESC + ")" + "Ljava/lang/invoke/VarHandle;" + "";

  public static void emitUnreflectVarHandle(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.VAR_HANDLE_FACADE_NAME, unreflectVarHandleMethod, unreflectVarHandleDescriptor, false);
  }
}
