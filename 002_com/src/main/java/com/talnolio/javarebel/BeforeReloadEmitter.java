/*
 * Appends a no-argument static call to beforeReload on ClassSetHolder.RELOAD_STATE_NAME, and its
 * ()Z descriptor leaves one boolean on the generated code's operand stack.
 */
package com.talnolio.javarebel;

// Emits an invokestatic (opcode 184) call to beforeReload.
public class BeforeReloadEmitter {
  
  public static final String beforeReloadMethod = "beforeReload";
  
  public static final String beforeReloadDescriptor = "()Z";
  
  public static void emitBeforeReload(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.RELOAD_STATE_NAME, beforeReloadMethod, beforeReloadDescriptor, false);
  }
}
