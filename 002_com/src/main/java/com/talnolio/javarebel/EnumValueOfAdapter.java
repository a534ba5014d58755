/*
 * In valueOf, inserts OriginForwarding.emitGetCurrentClass immediately before each call named
 * enumConstantDirectory. The call itself is kept and runs on whatever that emitter leaves on the
 * stack.
 */
package com.talnolio.javarebel;

class EnumValueOfAdapter extends ReturnOpcodeAdapter {
  final EnumClassAdapter owner;
  
  EnumValueOfAdapter(EnumClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if (name.equals("enumConstantDirectory")) {
      OriginForwarding.emitGetCurrentClass(mv);
    }
    super.visitMethodInsn(opcode, cl, name, desc, itf);
  }
}
