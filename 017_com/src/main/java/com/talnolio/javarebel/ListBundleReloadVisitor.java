/*
 * Inserts a call at the very start of each visited method body that passes this to the reloader's
 * static checkAndReload(ListResourceBundle), so it runs before any original instruction.
 */
package com.talnolio.javarebel;

class ListBundleReloadVisitor extends MethodAdapter implements Opcodes {

  public ListBundleReloadVisitor(MethodVisitor mv) {
    super(mv);
  }

  public void visitCode() {
    super.visitCode();
    // ResourceBundleReloader.checkAndReload(this)
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(bundleClass != null ? bundleClass : (bundleClass = new ResourceBundleReloader[0].
                           getClass().
                           getComponentType())), "checkAndReload", "(Ljava/util/ListResourceBundle;)V", false);
  }

  private static Class bundleClass;
}
