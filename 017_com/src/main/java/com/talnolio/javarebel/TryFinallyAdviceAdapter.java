/*
 * Starts the advice on demand. The catch-all registration, the enter code and the start label go
 * out when the first label or instruction arrives, through ensureStarted, which the label and
 * instruction visit methods here call first. visitMaxs then places the handler after the body. A
 * single initPending flag per instance makes the start happen once, so one instance serves one
 * method.
 */
package com.talnolio.javarebel;

/**
 * Method visitor that lets you add bytecode at the beginning and end of a method, and
 * wraps the method body in a try/finally so that the exit code always runs.
 * The enter code is inserted before the first instruction, the exit code before each return
 * and in a catch-all handler added on visitMaxs. Subclasses must implement emitEnterCode and
 * emitExitCode to create the enter/exit logic.
 */
public abstract class TryFinallyAdviceAdapter extends MethodAdapter implements Opcodes {
    protected abstract void emitEnterCode();
    
    protected abstract void emitExitCode();
    
  private final Label startLabel = new Label();
  private final Label handlerLabel = new Label();
  
  /**
   * Cleared on the first start and not reset by any method here.
   */
  private boolean initPending = true;
  
  public TryFinallyAdviceAdapter(MethodVisitor mv) {
    super(mv);
  }

  private void exitOnReturn() {
    emitExitCode();
  }
  
  private void exitOnThrow() {
    emitExitCode();
    mv.visitInsn(ATHROW);
  }
  
  private void ensureStarted() {
    if (initPending) {
      initPending = false;
      
      // Any try-catch block passed down before this point comes ahead of the catch-all in
      // registration order. The JVM matches exception table entries in order.
      mv.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, null);
      emitEnterCode();
      mv.visitLabel(startLabel);
    }
  }
  
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The handler follows the body, outside the guarded range, so the exit code and the ATHROW
    // that rethrows the caught exception aren't caught again.
    mv.visitLabel(handlerLabel);
    exitOnThrow();
    super.visitMaxs(maxStack, maxLocals);
  }
  
  @Override
  public void visitLabel(Label label) {
    // Frames, line numbers and try-catch blocks don't trigger the start, because those visits
    // aren't overridden here.
    ensureStarted();
    super.visitLabel(label);
  }
  
  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    ensureStarted();
    super.visitFieldInsn(opcode, owner, name, desc);
  }
    
  @Override
  public void visitIincInsn(int var, int increment) {
    ensureStarted();
    super.visitIincInsn(var, increment);
  }
  
  @Override
  public void visitInsn(int opcode) {
    // Starting before the return check means a body that is only RETURN still gets enter, then
    // exit, then RETURN.
    ensureStarted();
    // IRETURN .. RETURN
    if (opcode >= IRETURN && opcode <= RETURN) {
      exitOnReturn();
    }
    super.visitInsn(opcode);
  }
  
  @Override
  public void visitIntInsn(int opcode, int operand) {
    ensureStarted();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object[] bsmArgs) {
    ensureStarted();
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    ensureStarted();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    ensureStarted();
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    ensureStarted();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    ensureStarted();
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // The four-argument form is refused, so callers must pass the interface flag.
    throw new UnsupportedOperationException();
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    ensureStarted();
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    ensureStarted();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String desc) {
    ensureStarted();
    super.visitTypeInsn(opcode, desc);
  }
     
  @Override
  public void visitVarInsn(int opcode, int var) {
    ensureStarted();
    super.visitVarInsn(opcode, var);
  }
}
