/*
 * Emits a body that returns this object's _jr$isRel field, the flag that FlipReloadedMethod sets
 * to true.
 */
package com.talnolio.javarebel;

class IsReloadedMethod extends InstructionHookAdapter {
  final ReloadModuleClass outer;
   
  IsReloadedMethod(ReloadModuleClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void afterVisitCode() {
    visitVarInsn(Opcodes.ALOAD, 0);
    visitFieldInsn(Opcodes.GETFIELD, RuntimeNames.runtimeClassName, "_jr$isRel", "Z");
    visitInsn(Opcodes.IRETURN);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // One stack slot holds this and then the loaded boolean. Local 0 is this.
    super.visitMaxs(1, 1);
  }
}
