/*
 * Emits invokestatic (opcode 184) calls with no arguments to three static methods on
 * KnownNames.RELOAD_HOOKS_INTERNAL, writing through a CodeEmitter rather than a MethodVisitor.
 */
package com.talnolio.javarebel;

public class ReloadHooks {

  public static final String beforeReloadName = "beforeReload";
  /**
   * Nothing is popped and an int 0 or 1 is pushed, which the caller must consume, for example with
   * a branch.
   */
  public static final String beforeReloadDesc = "()Z";
  
  public static void emitBeforeReload(CodeEmitter ce) {
    ce.visitMethodInsn(184, KnownNames.RELOAD_HOOKS_INTERNAL, beforeReloadName, beforeReloadDesc, false);
  }

  public static final String afterReloadName = "afterReload";
  /**
   * The void call leaves the operand stack exactly as it was.
   */
  public static final String afterReloadDesc = "()V";
  
  public static void emitAfterReload(CodeEmitter ce) {
    ce.visitMethodInsn(184, KnownNames.RELOAD_HOOKS_INTERNAL, afterReloadName, afterReloadDesc, false);
  }
  
  public static final String reloadPendingChangesName = "reloadPendingChanges";
  public static final String reloadPendingChangesDesc = "()V";
  
  public static void emitReloadPendingChanges(CodeEmitter ce) {
    ce.visitMethodInsn(184, KnownNames.RELOAD_HOOKS_INTERNAL, reloadPendingChangesName, reloadPendingChangesDesc, false);
  }
}
