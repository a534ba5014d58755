/*
 * Rewrites a method body so that each call to the PropertyResourceBundle(InputStream) constructor
 * runs with a thread-local BundleContext. The context is built from the method's class loader and
 * bundle name, and it is cleared again on normal exit and on any throwable, which is then
 * rethrown. The startup check emitted before the call may instead jump to isDone, where a plain
 * copy of the constructor call runs without any context.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class Bundle0MethodAdapter extends DelegatingMethodVisitor implements Opcodes {

  private Label startLabel = new Label();
  private Label endLabel = new Label();
  private Label skipLabel = new Label();

  public Bundle0MethodAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    if (startLabel != null) {
      // The try-catch entry is declared as soon as code begins, ahead of the labels it names. Its
      // null type catches any throwable raised from startLabel up to the handler at endLabel.
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == Opcodes.INVOKESPECIAL
        && "java/util/PropertyResourceBundle".equals(owner) && "<init>".equals(name)
        && "(Ljava/io/InputStream;)V".equals(desc)) {
      Label isDone = new Label();
      InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
      mv.visitLabel(startLabel);
      mv.visitVarInsn(Opcodes.ALOAD, 3); // ClassLoader
      mv.visitVarInsn(Opcodes.ALOAD, 1); // String bundleName
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      // The jump passes over the handler and the plain fallback copy, so on the normal path the
      // constructor runs once.
      mv.visitJumpInsn(Opcodes.GOTO, skipLabel);

      // on exception: clear bundle context and rethrow
      mv.visitLabel(endLabel);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
      mv.visitInsn(ATHROW);

      mv.visitLabel(isDone);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitLabel(skipLabel);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
  }

}
