/*
 * Replaces calls to MethodAccessor.invoke with code from ReflectionAccessEmitter.emitMethodInvoke.
 * Other calls pass through unchanged.
 */
package com.talnolio.javarebel;

class MethodInvokeAdapter extends InstructionHookAdapter {
  final MethodClass outer;

  MethodInvokeAdapter(MethodClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (name.equals("invoke") && owner.equals("sun/reflect/MethodAccessor")) {
      // The Method object is pushed on top of the call's arguments and becomes an extra input to
      // the emitted code.
      super.visitVarInsn(Opcodes.ALOAD, 0); // the method object
      ReflectionAccessEmitter.emitMethodInvoke(this);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
