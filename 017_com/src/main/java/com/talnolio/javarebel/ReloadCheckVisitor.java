package com.talnolio.javarebel;

/**
 * Inserts a checkAndReload call at the start of each method body it receives.
 */
class ReloadCheckVisitor extends MethodAdapter implements Opcodes {

    public ReloadCheckVisitor(MethodVisitor mv) {
        super(mv);
    }

    public void visitCode() {
        super.visitCode();

        // let the bundle helper check for a reload before the method body runs
        mv.visitVarInsn(ALOAD, 0);
        // Local 0 is passed as the ListResourceBundle, which holds only for instance methods.
        mv.visitMethodInsn(
            INVOKESTATIC,
            TypeDescriptor.getInternalName(ClassAdapterRouter.bundleClass == null ? ClassAdapterRouter.bundleClass = ClassAdapterRouter
                .classForName("com.talnolio.javarebel.oH") : ClassAdapterRouter.bundleClass), "checkAndReload",
            "(Ljava/util/ListResourceBundle;)V");
    }
}
