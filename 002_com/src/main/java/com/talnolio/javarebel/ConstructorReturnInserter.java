/*
 * Before every RETURN in a constructor, inserts a call that passes local 0 to
 * ResourceBundleMonitor.attach as a ListResourceBundle, guarded by the startup check. A
 * constructor with several returns gets one call per return.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class ConstructorReturnInserter extends DelegatingMethodVisitor implements Opcodes {

  public ConstructorReturnInserter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode == Opcodes.RETURN) {
      Label isDone = new Label();
      InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "attach", "(Ljava/util/ListResourceBundle;)V", false);
      mv.visitLabel(isDone);
    }
    super.visitInsn(opcode);
  }

}
