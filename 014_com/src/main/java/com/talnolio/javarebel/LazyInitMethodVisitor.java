package com.talnolio.javarebel;

/**
 * A MethodVisitor that automatically generates a surrounding try/catch block.
 */
public abstract class LazyInitMethodVisitor extends DelegatingMethodVisitor implements Opcodes {
  /**
   * start to end is covered by a catch-all handler that starts at end itself. Its code, emitted in
   * visitMaxs, runs for any exception thrown in the region.
   */
  private final Label start = new Label();
  private final Label end = new Label();
  private boolean guardPending = true;
  
  public LazyInitMethodVisitor(MethodVisitor methodVisitor) {
    super(methodVisitor);
  }
  
  /**
   * Emits the code that runs at method entry, before the guarded region starts.
   */
  protected abstract void emitGuardedCode();

  /**
   * Emits code shared by all method exits.
   */
  protected void emitExitCode() {}

  /**
   * Emits the code for a method exit.
   * @param isReturn was the exit caused by a successful return (true) or by an exception (false)
   */
  protected void emitExit(boolean isReturn) {
    emitExitCode();
  }

  private void onReturn() {
    emitExit(true);
  }

  private void onThrow() {
    emitExit(false);
    mv.visitInsn(Opcodes.ATHROW);
  }
  /**
   * Starts the guard block if it has not yet been started.
   */
  private void beginGuard() {
   // Runs once, before the first label or instruction. The guarded code therefore sits at method
   // entry, outside the protected range.
   if (guardPending) {
     guardPending = false;
     // A null type catches every Throwable.
     mv.visitTryCatchBlock(start, end, end, null);
     emitGuardedCode();
     mv.visitLabel(start);
   }
  }
  
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // we need to make sure the end label is added to the code
    mv.visitLabel(end); 
    onThrow();
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitLabel(Label label) {
    beginGuard();
    super.visitLabel(label);
  }

  @Override
  public void visitMethodInsn(int opcode, String type, String name, String desc, boolean itf) {
    beginGuard();
    super.visitMethodInsn(opcode, type, name, desc, itf);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    beginGuard();
    super.visitIincInsn(var, increment); 
  }

  @Override
  public void visitInsn(int opcode) {
    beginGuard();
    // The range covers every return opcode. Exit code is emitted before the return, while the
    // return value is still on the stack.
    if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
      onReturn();
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    beginGuard();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    beginGuard();
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    beginGuard();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    beginGuard();
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    beginGuard();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    beginGuard();
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  /**
   * Only the variant with the interface flag is supported; this one always throws.
   */
  @Override
  @Deprecated
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // this should never be called, we override the nonDeprecated version
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    beginGuard();
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    beginGuard();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    beginGuard();
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    beginGuard();
    super.visitVarInsn(opcode, var);
  }

}
