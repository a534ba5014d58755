/*
 * Before each ARETURN, runs the returned array through FilterMethodEmitter.emitFilterConstructors.
 */
package com.talnolio.javarebel;

class GetDeclaredConstructorsAdapter extends InstructionHookAdapter {
  final ReflectionClass outer;

  GetDeclaredConstructorsAdapter(ReflectionClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  protected void onExitInsn(int opcode) {
    // Other exit opcodes, such as ATHROW, get no filter and go straight to the superclass hook.
    if (opcode == Opcodes.ARETURN) {
      FilterMethodEmitter.emitFilterConstructors(mv);
    }
    super.onExitInsn(opcode);
  }
}
