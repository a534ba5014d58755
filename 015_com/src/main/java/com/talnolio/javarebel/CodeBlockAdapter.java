package com.talnolio.javarebel;

/**
 * Method visitor that emits a method prologue lazily, upon the first visit of an
 * instruction or label. Abstract and native methods never trigger it because
 * they have no code.
 * <p>
 * The code after the prologue is covered by a catch-all try block whose handler
 * is placed at the end of the method. Return instructions trigger
 * {@link #handleExit(boolean)} with {@code true}; the handler triggers it with
 * {@code false} and rethrows the exception.
 * <p>
 * Try/catch blocks must be visited before any instruction or label, otherwise
 * an {@link IllegalStateException} is thrown.
 */
public abstract class CodeBlockAdapter extends ApiVisitor implements Opcodes {
  private final Label startLabel = new Label();

  private final Label endLabel = new Label();

  /**
   * True until the prologue has been emitted. The first instruction or label sets it to false.
   */
  private boolean codeStarted = true;

  public CodeBlockAdapter(MethodVisitor mv) {
    super(mv);
  }

  protected abstract void emitBody();

  protected void visitCodeStart() {}

  /**
   * By default this only emits visitCodeStart output. Subclasses add exit code here.
   */
  protected void handleExit(boolean runsInTryBlock) {
    visitCodeStart();
  }

  private void handleReturn() {
    handleExit(true);
  }

  protected void terminate() {
    // Exit code runs with the caught exception on the stack. The athrow below goes through mv, so
    // it is not counted as a return.
    handleExit(false);
    // ATHROW: rethrow the caught exception
    mv.visitInsn(ATHROW);
  }

  private void ensureCodeStarted() {
    if (codeStarted) {
      codeStarted = false;
      // Earlier try/catch entries were already forwarded, so this catch-all comes after them in
      // the exception table and only catches what they miss. It goes through mv to skip the order
      // check. The body comes before startLabel, so the prologue stays outside the protected
      // range.
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
      emitBody();
      mv.visitLabel(startLabel);
    }
  }

  @Override
  public void visitTryCatchBlock(Label beginLabel, Label endLabel, Label handlerLabel, String exceptionType) {
    // An entry added after the catch-all would be shadowed by it, because earlier table entries
    // match first.
    if (!codeStarted) {
      throw new IllegalStateException("visitTryCatchBlock should be called before any instruction or label is visited");
    }
    super.visitTryCatchBlock(beginLabel, endLabel, handlerLabel, exceptionType);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // endLabel ends the protected range and starts the handler, so it must come after all original
    // code.
    mv.visitLabel(endLabel);
    terminate();
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitLabel(Label label) {
    // The prologue is also emitted before the first label, so a jump back to that label does not
    // run it again.
    ensureCodeStarted();
    super.visitLabel(label);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    ensureCodeStarted();
    super.visitFieldInsn(opcode, owner, name, desc);
  }
  
  @Override
  public void visitIntInsn(int opcode, int operand) {
    ensureCodeStarted();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInsn(int opcode) {
    ensureCodeStarted();
    // IRETURN through RETURN
    if((opcode >= IRETURN && opcode <= RETURN)) {
      // Exit code goes before the return instruction, while the return value is still on the
      // stack.
      handleReturn();
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    ensureCodeStarted();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    ensureCodeStarted();
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    ensureCodeStarted();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    ensureCodeStarted();
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    ensureCodeStarted();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    ensureCodeStarted();
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  @Deprecated
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Only the overload with the itf flag is supported; this one always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    ensureCodeStarted();
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    ensureCodeStarted();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    ensureCodeStarted();
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    ensureCodeStarted();
    super.visitIincInsn(var, increment);
  }

}
