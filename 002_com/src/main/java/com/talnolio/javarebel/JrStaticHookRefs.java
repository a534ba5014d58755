/*
 * Emits calls to, and declarations of, two private synthetic methods and a BitFlags-typed field.
 * emitStaticInit and refStaticInit share STATIC_INIT_NAME. emitStaticInitCall and
 * refStaticInitCall share STATIC_INIT_FLAG_NAME with STATIC_INIT_DESC. emitStaticGet,
 * emitStaticPut and invokeStaticInitHook all name the same field.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.BitFlags;

/**
 * Emits references to the per-class static-state hook and the synthetic field that holds
 * BitFlags.
 */
public class JrStaticHookRefs
{
  public static void emitStaticInit(MethodVisitor emitter, String owner)
  {
    emitter.visitMethodInsn(Opcodes.INVOKESTATIC, owner, STATIC_INIT_NAME, "()V", false);
  }

  private static final int INIT_FIELD_ACCESS = 4226;

  public static final String STATIC_INIT_NAME = "_jr$$iniF";

  private static final String VOID_DESC = "()V";

  public static MethodVisitor refStaticInit(ClassVisitor cv)
  {
    return cv.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, STATIC_INIT_NAME, "()V", null, null);
  }

  private static final String STATIC_INIT_FLAG_NAME = "_jr$stti";

  private static final int HOOK_STATE_ACCESS = 4098;
  public static final String STATIC_TYPE_NAME = "_jr$stt";

  public static void emitStaticGet(MethodVisitor emitter, String owner)
  {
    // GETFIELD reads an instance field, so an object of the owner's type must be on the stack; the
    // BitFlags value replaces it.
    emitter.visitFieldInsn(Opcodes.GETFIELD, owner, STATIC_TYPE_NAME, STATIC_OWNER_DESC);
  }

  public static void emitStaticPut(MethodVisitor emitter, String owner) {
    // The literal field name must stay equal to STATIC_TYPE_NAME, or the put targets a different
    // field from the one declared.
    emitter.visitFieldInsn(Opcodes.PUTFIELD, owner, "_jr$stt", STATIC_OWNER_DESC);
  }

  public static void invokeStaticInitHook(ClassVisitor cv)
  {
    cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, STATIC_TYPE_NAME, STATIC_OWNER_DESC, null, null).visitEnd();
  }

  public static final String STATIC_OWNER_DESC = TypeDescriptor.getDescriptor(BitFlags.class);

  private static final String STATIC_INIT_DESC = "()" + TypeDescriptor.getDescriptor(BitFlags.class);

  public static void emitStaticInitCall(MethodVisitor emitter, String tgt)
  {
    // The target method is declared private, and INVOKESPECIAL calls it without virtual dispatch;
    // the call pops a receiver and pushes a BitFlags reference.
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, tgt, STATIC_INIT_FLAG_NAME, STATIC_INIT_DESC, false);
  }

  public static MethodVisitor refStaticInitCall(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, STATIC_INIT_FLAG_NAME, STATIC_INIT_DESC, null, null);
  }
}
