/*
 * In getSimpleName, inserts OriginForwarding.emitGetOriginClass immediately before each call named
 * getSimpleNameImpl. The call is kept and works on the converted value.
 */
package com.talnolio.javarebel;

class SimpleNameAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  SimpleNameAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if (name.equals("getSimpleNameImpl")) {
      OriginForwarding.emitGetOriginClass(mv);
    }
    super.visitMethodInsn(opcode, cl, name, desc, itf);
  }
}
