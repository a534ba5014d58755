/*
 * Wraps each PropertyResourceBundle(InputStream) constructor call inside loadBundle. Before the
 * call it sets a thread-local BundleContext from the loader and bundle name, and it clears the
 * context after a normal return or when any throwable is caught and rethrown. If the startup check
 * jumps to isDone, the constructor runs without context.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class LoadBundleMethodAdapter extends DelegatingMethodVisitor implements Opcodes {

  private Label startLabel = new Label();
  private Label endLabel = new Label();
  private Label skipLabel = new Label();

  public LoadBundleMethodAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == Opcodes.INVOKESPECIAL
        && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name)
        && "(Ljava/io/InputStream;)V".equals(desc)) {
      Label isDone = new Label();
      InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
      mv.visitLabel(startLabel);
      // With the static signature (ClassLoader, String, Locale), slot 0 holds the loader and slot
      // 1 the bundle name, which matches the two-argument setContext.
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      mv.visitJumpInsn(Opcodes.GOTO, skipLabel);

      // on exception: clear bundle context and rethrow
      mv.visitLabel(endLabel);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      mv.visitInsn(ATHROW);

      // Only the jump from the startup check reaches this point, because the instruction just
      // before it throws.
      mv.visitLabel(isDone);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitLabel(skipLabel);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }
}
