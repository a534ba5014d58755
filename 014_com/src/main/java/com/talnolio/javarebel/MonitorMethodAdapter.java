/*
 * Frames a method body with enter and exit code that subclasses supply through insertEnterCode and
 * insertExitCode. The enter code is emitted lazily, just before the first label or instruction
 * passed to any override below, and a catch-all range from startLabel to endLabel is registered at
 * that point. Exit code goes before each return opcode. visitMaxs closes the range with a handler
 * that runs the exit code and rethrows, so exit runs on both normal and exceptional exits.
 */
package com.talnolio.javarebel;

public abstract class MonitorMethodAdapter extends DelegatingMethodVisitor implements Opcodes {
  private final Label startLabel = new Label();
  private final Label endLabel = new Label();

  /**
   * Cleared by the first insertEnter, so the enter code and the try-catch range are emitted once
   * per method.
   */
  private boolean enterNeeded = true;

  public MonitorMethodAdapter(MethodVisitor methodVisitor) {
    super(methodVisitor);
  }

  protected abstract void insertEnterCode();
  protected abstract void insertExitCode();

  private void insertExitOnReturn() {
    insertExitCode();
  }

  private void insertExitOnException() {
    insertExitCode();
    mv.visitInsn(ATHROW);
  }

  /**
   * The enter code comes before startLabel, so an exception thrown by it is outside the guarded
   * range and exit does not run.
   */
  private void insertEnter() {
    if (enterNeeded) {
      enterNeeded = false;
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
      insertEnterCode();
      mv.visitLabel(startLabel);
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
      // endLabel both ends the guarded range and starts the handler, so the handler code itself is
      // not guarded.
      mv.visitLabel(endLabel);
      insertExitOnException();
      super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitLabel(Label label) {
    insertEnter();
    super.visitLabel(label);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    insertEnter();
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    insertEnter();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInsn(int opcode) {
    insertEnter();
    // IRETURN through RETURN are the six return opcodes, so exit code runs before every normal
    // return.
    if (opcode >= IRETURN && opcode <= RETURN) {
      insertExitOnReturn();
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    insertEnter();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    insertEnter();
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    insertEnter();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    insertEnter();
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int keys[], Label labels[]) {
    insertEnter();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    insertEnter();
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

  /** @deprecated use visitMethodInsn(int, String, String, String, boolean) */
  @Override
  @Deprecated
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Always fails, so generators must call the overload that takes the isInterface flag.
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    insertEnter();
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label labels[]) {
    insertEnter();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String desc) {
    insertEnter();
    super.visitTypeInsn(opcode, desc);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    insertEnter();
    super.visitIincInsn(var, increment);
  }
}
