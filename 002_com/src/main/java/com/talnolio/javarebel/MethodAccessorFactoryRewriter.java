/*
 * Before each call named newMethodAccessor, emits MethodAccessorForwarding code that works on the
 * value at the top of the stack.
 */
package com.talnolio.javarebel;

class MethodAccessorFactoryRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  MethodAccessorFactoryRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if (name.equals("newMethodAccessor")) {
      // With a (Method, boolean) prefix the boolean sits on top. The first SWAP brings the Method
      // up for the emitted code, and the second SWAP restores the argument order.
      if (desc.startsWith("(" + ClassSetHolder.METHOD_DESC + "Z)")) {
        mv.visitInsn(Opcodes.SWAP);
      }

      MethodAccessorForwarding.emitFixMethodAccessorTarget(this);

      if (desc.startsWith("(" + ClassSetHolder.METHOD_DESC + "Z)")) {
        mv.visitInsn(Opcodes.SWAP);
      }
    }
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }

}
