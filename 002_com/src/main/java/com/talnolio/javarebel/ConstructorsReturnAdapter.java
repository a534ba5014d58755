/*
 * Before each ARETURN of a constructor-listing method, passes the returned value through the
 * constructor filter, so callers receive the filtered result.
 */
package com.talnolio.javarebel;

class ConstructorsReturnAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  ConstructorsReturnAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void emitReturnOpcode(int opcode) {
    if (opcode == Opcodes.ARETURN) {
      MemberFilterForwarding.emitFilterConstructors(mv);
    }
    super.emitReturnOpcode(opcode);
  }

}
