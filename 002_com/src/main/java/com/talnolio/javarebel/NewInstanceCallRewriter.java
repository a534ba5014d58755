/*
 * Replaces newInstance calls on either the sun or the jdk internal ConstructorAccessor with a load
 * of local 0 and the forwarding code emitted by ForwardFacadeCalls. The call's arguments stay on
 * the stack for that code, and all other calls are unchanged.
 */
package com.talnolio.javarebel;

class NewInstanceCallRewriter extends ReturnOpcodeAdapter {

  final ConstructorAccessorClassAdapter owner;

  NewInstanceCallRewriter(ConstructorAccessorClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;

  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if (name.equals("newInstance") && (owner.equals("sun/reflect/ConstructorAccessor") || owner.equals("jdk/internal/reflect/ConstructorAccessor"))) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      ForwardFacadeCalls.emitConstructorNewInstance(this);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }
  }

}
