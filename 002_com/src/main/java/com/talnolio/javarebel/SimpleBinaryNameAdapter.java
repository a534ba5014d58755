/*
 * In getSimpleBinaryName, inserts an origin-class conversion before getSimpleBinaryName0 and a
 * current-class conversion before getEnclosingClass; both calls are kept.
 */
package com.talnolio.javarebel;

class SimpleBinaryNameAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  SimpleBinaryNameAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if (name.equals("getSimpleBinaryName0")) {
      // The conversion works on the value on top of the stack just before the call, which the call
      // then consumes.
      OriginForwarding.emitGetOriginClass(mv);
    } else if (name.equals("getEnclosingClass")) {
      OriginForwarding.emitGetCurrentClass(mv);
    }
    super.visitMethodInsn(opcode, cl, name, desc, itf);
  }
}
