/*
 * Prepends a guard to the method body: the method returns at once unless a check on this passes. A
 * full frame describing this and the parameters is emitted at the jump target, so the verifier has
 * the state at that merge point.
 */
package com.talnolio.javarebel;

public class FrameInsertingAdapter extends InstructionHookAdapter {

  private final int access;
  private final String name;
  private final String descriptor;

  public FrameInsertingAdapter(MethodVisitor mv, String name, int access, String descriptor) {
    super(mv);
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
  }
  
  @Override
  public void visitCode() {
    Label continueLabel = new Label();
    super.visitCode();
    // return right away unless the check on this yields true
    BytecodeEmitHelper.emitLoadThis(mv);
    JrMethodCalls.emitCurrentCheck(mv);
    mv.visitJumpInsn(Opcodes.IFNE, continueLabel);
    // This is a plain void return, so the guard fits only methods that return void.
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLabel(continueLabel);
    Object[] stack = FrameLocals.buildFrameLocals(name, access, descriptor);
    mv.visitFrame(Opcodes.F_NEW, stack.length, stack, 0, null);
    mv.visitInsn(Opcodes.NOP);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(Math.max(maxStack, 2), maxLocals);
  }
}
