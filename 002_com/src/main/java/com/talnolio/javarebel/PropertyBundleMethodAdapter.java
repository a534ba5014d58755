/*
 * At the start of each method body, calls ResourceBundleMonitor.needsUpdate(this). If it returns
 * true, the bundle's contents are reloaded and stored into the class's own field: resources as
 * Properties when that field exists, otherwise lookup as a Map. Both the false branch and the
 * startup-check jump land after the store.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

class PropertyBundleMethodAdapter extends DelegatingMethodVisitor implements Opcodes {

  final ResourceBundleClassAdapter parent;

  public PropertyBundleMethodAdapter(ResourceBundleClassAdapter parent, MethodVisitor mv) {
    super(mv);
    this.parent = parent;
  }

  public void visitCode() {
    super.visitCode();
    Label isDone = new Label();
    InternalFactory.getInstance().getPluginIntegration().startupDoneCheck(mv, isDone);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z", false);
    Label l = new Label();
    // IFEQ branches to l when needsUpdate returned false, which skips the reload.
    mv.visitJumpInsn(Opcodes.IFEQ, l);
    Label l1 = new Label();
    mv.visitLabel(l1);
    // Local 0 is pushed twice: the lower copy is the PUTFIELD target and the upper copy is the
    // argument to the load call.
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    if (parent.hasResourcesField) {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "loadProperties",
          "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;", false);
      mv.visitFieldInsn(Opcodes.PUTFIELD, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;");
      mv.visitLabel(l);
    } else {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(ResourceBundleMonitor.class), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;", false);
      mv.visitFieldInsn(Opcodes.PUTFIELD, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;");
      mv.visitLabel(l);
    }
    mv.visitLabel(isDone);
  }

}
