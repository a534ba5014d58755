/*
 * A method adapter with three empty hooks for subclasses. afterVisitCode runs after the code start
 * has been forwarded, onExitInsn runs before each return or athrow instruction is forwarded, and
 * beforeVisitMaxs runs before the maxs are forwarded. Whatever a hook emits therefore lands at
 * method entry, just before each exit, or after the last instruction.
 */
package com.talnolio.javarebel;

public class InstructionHookAdapter extends MethodAdapter {

  public InstructionHookAdapter(MethodVisitor mv) {
    super(mv);
  }

  public void visitInsn(int opcode) {
    switch (opcode) {
      case Opcodes.IRETURN:
      case Opcodes.LRETURN:
      case Opcodes.FRETURN:
      case Opcodes.DRETURN:
      case Opcodes.ARETURN:
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        onExitInsn(opcode);
      break;
      default:
    }
    super.visitInsn(opcode);
  }

  public void visitCode() {
    super.visitCode();
    afterVisitCode();
  }

  protected void onExitInsn(int opcode) {
  }

  protected void afterVisitCode() {
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    beforeVisitMaxs();
    super.visitMaxs(maxStack, maxLocals);
  }

  protected void beforeVisitMaxs() {
  }
}
