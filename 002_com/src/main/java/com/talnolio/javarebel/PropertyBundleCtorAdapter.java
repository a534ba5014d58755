/*
 * Before every RETURN in a constructor, inserts a guarded call that passes local 0 to
 * ResourceBundleMonitor.attach as a PropertyResourceBundle, once for each return.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class PropertyBundleCtorAdapter extends DelegatingMethodVisitor implements Opcodes {

  public PropertyBundleCtorAdapter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode == Opcodes.RETURN) {
      Label isDone = new Label();
      InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "attach", "(Ljava/util/PropertyResourceBundle;)V", false);
      mv.visitLabel(isDone);
    }
    super.visitInsn(opcode);
  }

}
