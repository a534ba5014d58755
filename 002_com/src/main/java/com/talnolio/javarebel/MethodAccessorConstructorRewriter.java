/*
 * Redirects INVOKESPECIAL calls owned by the method accessor base class to
 * RebelMethodAccessorImpl, with the same name and descriptor, matching the superclass set by
 * MethodAccessorClassAdapter. All other calls pass through as given.
 */
package com.talnolio.javarebel;

class MethodAccessorConstructorRewriter extends ReturnOpcodeAdapter {

  final MethodAccessorClassAdapter owner;

  MethodAccessorConstructorRewriter(MethodAccessorClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if ((opcode == Opcodes.INVOKESPECIAL) && owner.equals(ClassSetHolder.METHOD_ACCESSOR_IMPL_NAME)) {
      super.visitMethodInsn(opcode, RebelFlags.getReflectionPackage() + "/RebelMethodAccessorImpl", name, desc, isInterface);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

  }

}
