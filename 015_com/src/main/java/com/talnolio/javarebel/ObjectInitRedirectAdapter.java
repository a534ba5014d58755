package com.talnolio.javarebel;

/**
 * Redirects super constructor calls to Object to the JRebel base class.
 */
class ObjectInitRedirectAdapter extends ExitInsnAdapter {

  final LambdaSupportClassVisitor outer;

  private int pendingObjectNews;

  ObjectInitRedirectAdapter(LambdaSupportClassVisitor outer, MethodVisitor mv) {
    super(mv);
    this.outer = outer;
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (opcode == Opcodes.NEW && type.equals(KnownNames.OBJECT_INTERNAL)) {
      pendingObjectNews++;
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Only the super constructor INVOKESPECIAL on Object is retargeted. Name and descriptor stay as they are, so the
    // base class must declare the same constructor, e.g. ()V.
    if (opcode == Opcodes.INVOKESPECIAL && owner.equals(KnownNames.OBJECT_INTERNAL) && name.equals("<init>")) {
      if (pendingObjectNews > 0) {
        pendingObjectNews--;
      } else {
        owner = KnownNames.VERSIONED_OBJECT_INTERNAL;
      }
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

}
