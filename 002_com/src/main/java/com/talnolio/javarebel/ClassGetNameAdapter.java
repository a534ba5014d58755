/*
 * In the wrapped method (getSignature, per ReflectionClassAdapter), each call named getName is
 * replaced by the original-name forwarding call, whatever its owner; all other calls pass through.
 */
package com.talnolio.javarebel;

class ClassGetNameAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  ClassGetNameAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if (name.equals("getName")) {
      // The original call is not emitted, so the forwarding code must take and leave the same
      // operand stack that getName would.
      ClassReflectionForwarding.emitGetOriginalName(mv);
    } else {
      super.visitMethodInsn(opcode, cl, name, desc, itf);
    }
  }
}
