/*
 * Removes calls to invoke on RuntimeNames.CACHE_OWNER from a visited method and passes every other
 * call through unchanged.
 */
package com.talnolio.javarebel;

class CacheLookupAdapter extends InstructionHookAdapter {
  final ReflectionClass outer;

  CacheLookupAdapter(ReflectionClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Only the owner and name are checked, not the opcode or descriptor. With stack a, b, c the
    // three instructions give POP to a, b, then SWAP to b, a, then POP to b, so b takes the place
    // of the call's result.
    if (owner.equals(RuntimeNames.CACHE_OWNER) && name.equals("invoke")) {
      mv.visitInsn(Opcodes.POP);
      mv.visitInsn(Opcodes.SWAP);
      mv.visitInsn(Opcodes.POP);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
