/*
 * Rewrites a synchronized method so that it locks explicitly on an object that MonitorEmitter
 * derives from the class constant (static methods) or from this. emitPrologue allocates a new
 * local, stores the monitor there and enters it. handleExit reloads that same local and exits it,
 * so the prologue must be emitted before any exit.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class MonitorLockAdapter extends MethodPrologueAdapter {

  private final LocalVariablesEmitter delegate;

  private final MethodVisitor outerVisitor;

  private final String ownerInternalName;

  private final int access;

  private final boolean isStatic;

  /** Local variable shared between enter, exit. */
  private int lockSlot;

  public MonitorLockAdapter(LocalVariablesEmitter delegate, MethodVisitor outerVisitor, String ownerInternalName, int access) {
    super(delegate);
    this.delegate = delegate;
    this.outerVisitor = outerVisitor;
    this.ownerInternalName = ownerInternalName;
    this.access = access;
    this.isStatic = Modifier.isStatic(access);
  }

  private void emitMonitor(boolean enter) {
    if (enter) {
      lockSlot = delegate.newLocal(SynchronizedMethodAdapter.objectType);
      if (isStatic) {
        super.visitLdcInsn(TypeDescriptor.getType("L" + ownerInternalName + ";"));
      } else {
        super.visitVarInsn(ALOAD, 0);
      }
      MonitorEmitter.emitGetMonitor(outerVisitor);

      // The monitor is duplicated so one copy goes to lockSlot for the matching MONITOREXIT and
      // the other is consumed by MONITORENTER.
      super.visitInsn(DUP);
      outerVisitor.visitVarInsn(ASTORE, lockSlot);
      super.visitInsn(MONITORENTER);

    } else {
      outerVisitor.visitVarInsn(ALOAD, lockSlot);
      super.visitInsn(MONITOREXIT);

    }
  }

  @Override
  protected void emitPrologue() {
    BytecodeHelper.addModifiersAnnotation(outerVisitor, access);
    emitMonitor(true);
  }

  @Override
  protected void handleExit(boolean prologueNeeded) {
    if (!prologueNeeded) {
      // With no prologue frame pending, a full frame is written before the exit code. Its locals
      // hold just the owner type for instance methods, or nothing for static ones, and its stack
      // holds one Throwable.
      Object[] fallbackFrames = isStatic ? new Object[0] : new Object[] { ownerInternalName };
      super.visitFrame(F_NEW, fallbackFrames.length, fallbackFrames, 1, new Object[] { TypeDescriptor.getInternalName(Throwable.class) });
    }

    emitMonitor(false);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    if (type != -1) {
      // due to local var changes
      throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
    }

    if (!isStatic) {
      // An uninitialized this in slot 0 becomes the owner type on a copy, leaving the caller's
      // array untouched. An empty local list gets the owner type added.
      if (nLocal > 0 && local.length > 0 && Opcodes.UNINITIALIZED_THIS.equals(local[0])) {
        local = local.clone();
        local[0] = ownerInternalName;
      } else if (nLocal == 0) {
        local = new Object[] { ownerInternalName };
        nLocal = 1;
      }
    }
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // extra stack space for the monitor code
    super.visitMaxs(maxStack + 2, maxLocals);
  }

}
