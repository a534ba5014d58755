/*
 * Pairs five static helpers on ClassSetHolder.CLASS_INIT_SUPPORT_NAME with their names and JVM
 * method descriptors, and appends an invokestatic to each of them into a method being generated.
 * Each emit method adds only the call instruction. The generated code must already have pushed the
 * arguments its descriptor lists, the first argument deepest, and whatever the helper returns is
 * left in their place.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the class initialization helpers.
public class ClassInitEmitter {

  public static final String classInitMethod = "classInit";

  /**
   * classInit and classInit2 have the same shape: one argument of the CLASS_DESC type and a
   * boolean (Z) result that the generated code must branch on or pop.
   */
  public static final String classInitDescriptor = "(" + ClassSetHolder.CLASS_DESC + ")Z";

  public static final String classInit2Method = "classInit2";

  public static final String classInit2Descriptor = "(" + ClassSetHolder.CLASS_DESC + ")Z";

  public static final String interfaceInitMethod = "interfaceInit";

  public static final String interfaceInitDescriptor = "(" + ClassSetHolder.CLASS_DESC + ")V";

  public static final String staticFieldInitializerFailureMethod = "staticFieldInitializerFailure";

  /**
   * Both failure helpers take the thrown value first and the class second, so the throwable must
   * sit below the class on the stack. This field variant also adds a trailing int (I), which is
   * pushed last.
   */
  public static final String staticFieldInitializerFailureDescriptor = "(" + ClassSetHolder.THROWABLE_DESC + "" + ClassSetHolder.CLASS_DESC + "I)V";

  public static final String staticInitializerFailureMethod = "staticInitializerFailure";

  public static final String staticInitializerFailureDescriptor = "(" + ClassSetHolder.THROWABLE_DESC + "" + ClassSetHolder.CLASS_DESC + ")V";

  public static void emitClassInit(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLASS_INIT_SUPPORT_NAME, classInitMethod, classInitDescriptor, false);
  }

  public static void emitClassInit2(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLASS_INIT_SUPPORT_NAME, classInit2Method, classInit2Descriptor, false);
  }

  /**
   * interfaceInit returns void (V), so after this call nothing replaces the class argument it
   * consumes.
   */
  public static void emitInterfaceInit(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLASS_INIT_SUPPORT_NAME, interfaceInitMethod, interfaceInitDescriptor, false);
  }

  public static void emitStaticFieldInitializerFailure(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLASS_INIT_SUPPORT_NAME, staticFieldInitializerFailureMethod, staticFieldInitializerFailureDescriptor, false);
  }

  public static void emitStaticInitializerFailure(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.CLASS_INIT_SUPPORT_NAME, staticInitializerFailureMethod, staticInitializerFailureDescriptor, false);
  }
}
