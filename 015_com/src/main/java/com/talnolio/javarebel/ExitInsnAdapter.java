/*
 * Method visitor that forwards every event and offers three hooks: onExitOpcode just before each
 * return or athrow instruction is passed on, onCodeVisited right after the start of code, and
 * onMaxsVisited just before visitMaxs.
 */
package com.talnolio.javarebel;

public class ExitInsnAdapter extends MethodAdapter {

  public ExitInsnAdapter(MethodVisitor chain){
    super(chain);
  }

  @Override
  public void visitInsn(int opcode) {
    switch (opcode) {
    case Opcodes.IRETURN:
    case Opcodes.LRETURN:
    case Opcodes.FRETURN:
    case Opcodes.DRETURN:
    case Opcodes.ARETURN:
    case Opcodes.RETURN:
    case Opcodes.ATHROW:
      onExitOpcode(opcode);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    onCodeVisited();
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    onMaxsVisited();
    super.visitMaxs(maxStack, maxLocals);
  }

  protected void onExitOpcode(int opcode) {}

  protected void onCodeVisited() {}

  protected void onMaxsVisited() {}

}
