/*
 * Inside a wrapped method, each call to any java/util/Arrays.equals overload is dropped. It is
 * replaced by the code ArrayHooks.emitTrueEquals writes, which starts with that call's arguments
 * still on the stack.
 */
package com.talnolio.javarebel;

class ArraysEqualsMethodAdapter extends ExitAwareMethodAdapter {
  final ArraysEqualsClassVisitor owner;

  ArraysEqualsMethodAdapter(ArraysEqualsClassVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (name.equals("equals") && owner.equals("java/util/Arrays")) {
      ArrayHooks.emitTrueEquals(mv);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }
}
