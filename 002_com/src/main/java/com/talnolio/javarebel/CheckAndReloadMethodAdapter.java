/*
 * Inserts a call at the start of a method body that passes local 0 to
 * ResourceBundleMonitor.checkAndReload as a ListResourceBundle. The call sits between the startup
 * check and isDone, so the check can jump past it.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class CheckAndReloadMethodAdapter extends DelegatingMethodVisitor implements Opcodes {

  public CheckAndReloadMethodAdapter(MethodVisitor mv) {
    super(mv);
  }

  public void visitCode() {
    super.visitCode();
    Label isDone = new Label();
    InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "checkAndReload", "(Ljava/util/ListResourceBundle;)V", false);
    mv.visitLabel(isDone);
  }

}
