/*
 * Rewrites ListResourceBundle constructor bytecode so that just before each RETURN it pushes this
 * and invokes the reloader's static attach(ListResourceBundle). The hook therefore runs on every
 * normal constructor exit.
 */
package com.talnolio.javarebel;

class ListBundleAttachVisitor extends MethodAdapter implements Opcodes {

  public ListBundleAttachVisitor(MethodVisitor mv) {
    super(mv);
  }

  public void visitInsn(int opcode) {
    // 177 = RETURN
    if (opcode == RETURN) {
      // ResourceBundleReloader.attach(this)
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(bundleClass != null ? bundleClass : (bundleClass = new ResourceBundleReloader[0].
                             getClass().
                             getComponentType())), "attach", "(Ljava/util/ListResourceBundle;)V", false);
    }
    // The original instruction is emitted after the hook, so the call always comes before the
    // return.
    super.visitInsn(opcode);
  }
  private static Class bundleClass;
}
