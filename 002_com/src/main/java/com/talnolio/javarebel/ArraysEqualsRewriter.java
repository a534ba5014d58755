/*
 * Method visitor that passes a method's call instructions on, except equals calls, which are
 * handed to forwarding helpers instead.
 */
package com.talnolio.javarebel;

class ArraysEqualsRewriter extends ReturnOpcodeAdapter {

  final EqualsMethodAdapter adapter;

  ArraysEqualsRewriter(EqualsMethodAdapter adapter, MethodVisitor mv) {
    super(mv);
    this.adapter = adapter;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // route Arrays.equals and equals(Object) calls through the forwarding helpers
    if (name.equals("equals") && owner.equals("java/util/Arrays")) {
      // The Arrays call itself is not passed on, so only the helper's output takes its place.
      ArrayForwarding.emitTrueEquals(mv);
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      ObjectComparisonForwarding.emitTrueEquals(mv);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }
}
