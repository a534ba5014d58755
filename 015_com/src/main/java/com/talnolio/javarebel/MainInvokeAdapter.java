package com.talnolio.javarebel;

class MainInvokeAdapter extends ExitInsnAdapter {

  final MainMethodRewriter owner;

  public MainInvokeAdapter(MainMethodRewriter owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitCode() {
    super.visitCode();
    // Calls MainHook.main with the class and the args from local 0 before the original body
    // runs. The two arguments need the minimum of 2 stack slots.
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner.className));
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(MainHook.class), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V", false);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(Math.max(2, maxStack), maxLocals);
  }

}
