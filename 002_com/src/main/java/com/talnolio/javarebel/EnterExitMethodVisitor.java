/*
 * Brackets a method body with static ActivityGuard calls: enter() at the start, exit() before each
 * return instruction, and a catch-all handler appended at the end that calls exit() and rethrows.
 * This way both normal and exceptional exits call exit().
 */
package com.talnolio.javarebel;

class EnterExitMethodVisitor extends ForwardingMethodVisitor implements Opcodes {

  private Label startLabel = new Label();
  private Label endLabel = new Label();

  public EnterExitMethodVisitor(MethodVisitor parent) {
    super(parent);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ActivityGuard.class),
        "enter", "()V", false);
    mv.visitLabel(startLabel);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode >= 172 && opcode <= 177) {
      // call ActivityGuard.exit() before every return:
      // IRETURN(172), LRETURN(173), FRETURN(174), DRETURN(175), ARETURN(176), RETURN(177);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ActivityGuard.class),
          "exit", "()V", false);
    }
    // exit() takes no arguments and returns nothing, so the return value already on the operand
    // stack stays in place for the return instruction.
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // handler: call exit() and rethrow (ATHROW = 191)
    mv.visitLabel(endLabel);
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ActivityGuard.class),
        "exit", "()V", false);
    mv.visitInsn(191);
    // A null type makes the handler catch any throwable. The thrown object is on the stack when
    // the handler starts, and the rethrow consumes it.
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
