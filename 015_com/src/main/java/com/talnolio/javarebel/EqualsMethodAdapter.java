package com.talnolio.javarebel;

/**
 * We need to find the cases where "equals" method is called on object and replace the invocation with proper
 * JREbel method call.
 */
class EqualsMethodAdapter extends ExitInsnAdapter {
  final EqualsRewritingClassVisitor outer;

  EqualsMethodAdapter(EqualsRewritingClassVisitor outer, MethodVisitor mv) {
    super(mv);
    this.outer = outer;
  }

  @Override
  public void visitMethodInsn(int opc, String owner, String name, String desc, boolean itf) {
    // Any Arrays.equals overload goes to the same helper, and the original call is not emitted.
    if (name.equals("equals") && owner.equals("java/util/Arrays")) {
      ArrayForwarding.emitTrueEquals(mv);
    }
    else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      // Any equals(Object) call is replaced, whatever its owner; all other calls pass through
      // unchanged.
      ObjectComparisonForwarding.emitTrueEquals(mv);
    }
    else {
      super.visitMethodInsn(opc, owner, name, desc, itf);
    }
  }
}
