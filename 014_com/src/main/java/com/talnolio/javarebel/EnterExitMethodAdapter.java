/*
 * Rewrites a method body so that the static ReloadStateA.enter() runs first and
 * ReloadStateA.exit() runs before each return. When an exception leaves the method, exit also runs
 * and the exception is rethrown.
 */
package com.talnolio.javarebel;

class EnterExitMethodAdapter extends DelegatingMethodVisitor implements Opcodes {
  private Label startLabel = new Label();
  private Label endLabel = new Label();

  public EnterExitMethodAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadStateA.class), "enter", "()V", false);
    mv.visitLabel(startLabel);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode >= IRETURN && opcode <= RETURN) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadStateA.class), "exit", "()V", false);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The handler goes after the body and catches everything (null type): it calls exit and then
    // rethrows the exception left on the stack.
    mv.visitLabel(endLabel);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadStateA.class), "exit", "()V", false);
    mv.visitInsn(ATHROW);
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
