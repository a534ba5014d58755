/*
 * Before each ARETURN, pushes local 2 on top of the returned value and appends the code from
 * ClassMethodEmitter.emitGetTypeSignature.
 */
package com.talnolio.javarebel;

class ParameterTypesSignatureAdapter extends InstructionHookAdapter {
  final ReflectionClass outer;

  ParameterTypesSignatureAdapter(ReflectionClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void onExitInsn(int opcode) {
    if (opcode == Opcodes.ARETURN) {
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      ClassMethodEmitter.emitGetTypeSignature(mv);
    }
  }
}
