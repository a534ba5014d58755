/*
 * Lets ReflectionCallRewriter replace method calls and type instructions. An instruction it
 * handles is not forwarded, because the rewriter has already written its replacement to mv.
 */
package com.talnolio.javarebel;

public class LocalIndexShiftAdapter extends ExitInsnAdapter {

  private int localShift = 0;
  private final AbstractClassInfo context;

  public LocalIndexShiftAdapter(MethodVisitor cv, AbstractClassInfo context) {
    super(cv);
    this.context = context;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isIntf) {
    if (!ReflectionCallRewriter.rewriteClassObjectInvoke(mv, opcode, owner, name, descriptor, context)) {
      super.visitMethodInsn(opcode, owner, name, descriptor, isIntf);
    } else {
      // Once any call is rewritten the shift becomes 2 and stays at 2, so visitMaxs raises
      // maxStack by 2 (for example, 3 becomes 5); maxLocals is untouched.
      localShift = Math.max(localShift, 2);
    }
  }

  @Override
  public void visitTypeInsn(int opCode, String desc) {
    if (!ReflectionCallRewriter.rewriteTypeInsn(mv, opCode, desc, context)) {
      super.visitTypeInsn(opCode, desc);
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(maxStack + localShift, maxLocals);
  }

}
