/*
 * Appends static calls to two helpers on ClassSetHolder.SHARED_ORIGIN_NAME. share consumes two
 * VERSIONED_BASE_DESC values and leaves a SHARED_ORIGIN_DESC value.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the sharing and global lock helpers.
public class SharedLockEmitter {

  public static final String shareMethod = "share";

  public static final String shareDescriptor = "(" + ClassSetHolder.VERSIONED_BASE_DESC + "" + ClassSetHolder.VERSIONED_BASE_DESC + ")" + ClassSetHolder.SHARED_ORIGIN_DESC + "";

  public static void emitShare(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.SHARED_ORIGIN_NAME, shareMethod, shareDescriptor, false);
  }

  public static final String globalLockMethod = "globalLock";

  /**
   * globalLock takes no arguments, so emitGlobalLock needs nothing prepared on the stack. It
   * leaves one Object.
   */
  public static final String globalLockDescriptor = "()" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitGlobalLock(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.SHARED_ORIGIN_NAME, globalLockMethod, globalLockDescriptor, false);
  }
}
