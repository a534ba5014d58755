/*
 * Before each ARETURN of getParameterTypesSignature, loads local argIndex and calls
 * emitGetTypeSignature on it.
 */
package com.talnolio.javarebel;

class ParameterTypesAdapter extends ReturnOpcodeAdapter {
  final int argIndex;
  final ReflectionClassAdapter owner;
  
  ParameterTypesAdapter(ReflectionClassAdapter owner, MethodVisitor mw, int argIndex) {
    super(mw);
    this.owner = owner;
    this.argIndex = argIndex;
  }

  @Override
  protected void emitReturnOpcode(int opcode) {
    if (opcode == Opcodes.ARETURN) {
      // argIndex comes from ReflectionClassAdapter: 3 when the descriptor starts with (Z,
      // otherwise 2.
      mv.visitVarInsn(Opcodes.ALOAD, argIndex);
      ClassReflectionForwarding.emitGetTypeSignature(mv);
    }
  }
}
