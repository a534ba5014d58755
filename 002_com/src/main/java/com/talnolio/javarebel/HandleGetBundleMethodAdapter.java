/*
 * Wraps each PropertyResourceBundle(InputStream) constructor call inside handleGetBundle with a
 * thread-local BundleContext. The context's bundle name is the base name joined to the locale
 * string, and the context is cleared on normal return and on any throwable, which is rethrown. If
 * the startup check jumps to isDone, the constructor runs with no context.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class HandleGetBundleMethodAdapter extends DelegatingMethodVisitor implements Opcodes {

  private Label startLabel = new Label();
  private Label endLabel = new Label();
  private Label skipLabel = new Label();

  public HandleGetBundleMethodAdapter(MethodVisitor mv) {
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
      // The matched descriptor (String, String, boolean, ClassLoader) belongs to a static method,
      // so slot 3 holds the loader and slots 0 and 1 hold the two strings.
      mv.visitVarInsn(Opcodes.ALOAD, 3); // ClassLoader
      mv.visitVarInsn(Opcodes.ALOAD, 0); // String baseName
      mv.visitVarInsn(Opcodes.ALOAD, 1); // String localeName
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;)V", false);
      // setContext consumes all three pushed values and returns void, so the original call still
      // finds its receiver and stream on the stack beneath them.
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(BundleContext.class), "clearContext", "()V", false);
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
