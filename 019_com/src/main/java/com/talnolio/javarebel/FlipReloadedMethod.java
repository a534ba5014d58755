/*
 * Emits a body that sets this object's _jr$isRel field to true and returns.
 */
package com.talnolio.javarebel;

class FlipReloadedMethod extends InstructionHookAdapter {
  final ReloadModuleClass outer;

  FlipReloadedMethod(ReloadModuleClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void afterVisitCode() {
    visitVarInsn(Opcodes.ALOAD, 0);
    visitInsn(Opcodes.ICONST_1);
    visitFieldInsn(Opcodes.PUTFIELD, RuntimeNames.runtimeClassName, "_jr$isRel", "Z");
    visitInsn(Opcodes.RETURN);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // Two stack slots hold this and the constant 1. Local 0 is this.
    super.visitMaxs(2, 1);
  }

}
