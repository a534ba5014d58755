/*
 * Replaces local 0 with the result of ReloadHelperCalls.emitGetCurrentClass applied to it, then
 * continues with the method's own code.
 */
package com.talnolio.javarebel;

class StaticInitAdapter extends InstructionHookAdapter {
  final OwnerAdapter outer;

  StaticInitAdapter(OwnerAdapter outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  /**
   * These instructions are emitted before super.visitCode, so they come ahead of the original
   * body.
   */
  public void visitCode() {
    visitVarInsn(Opcodes.ALOAD, 0);
    ReloadHelperCalls.emitGetCurrentClass(mv);
    visitVarInsn(Opcodes.ASTORE, 0);

    super.visitCode();
  }

}
