/*
 * Rewrites PropertyResourceBundle constructor bytecode so that each RETURN is preceded by a call
 * to the reloader's static attach(PropertyResourceBundle) with this. The original return
 * instruction is then emitted unchanged.
 */
package com.talnolio.javarebel;

class PropertyBundleAttachVisitor extends MethodAdapter implements Opcodes {

  public PropertyBundleAttachVisitor(MethodVisitor mv) {
    super(mv);
  }

  public void visitInsn(int opcode) {
    // 177 = RETURN
    if (opcode == RETURN) {
      // ResourceBundleReloader.attach(this)
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(bundleClass != null ? bundleClass : (bundleClass = new ResourceBundleReloader[0].
                             getClass().
                             getComponentType())), "attach", "(Ljava/util/PropertyResourceBundle;)V", false);
    }
    super.visitInsn(opcode);
  }
  private static Class bundleClass;
}
