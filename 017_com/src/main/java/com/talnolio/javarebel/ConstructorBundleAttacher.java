/*
 * Adds a static attach call, passing the object under construction, just before each void return
 * in a constructor.
 */
package com.talnolio.javarebel;

/**
 *
 * Constructor adapter that attaches the ListResourceBundle under construction.
 */
class ConstructorBundleAttacher extends MethodAdapter implements Opcodes {

    public ConstructorBundleAttacher(MethodVisitor mv) {
        super(mv);
    }

    /**
     * Injects attach(this) before every RETURN instruction.
     */
    public void visitInsn(int opcode) {
        // Only plain RETURN is matched, so a constructor that exits by throwing never reaches the
        // attach call.
        boolean isReturnInsn = opcode == RETURN;

        if (isReturnInsn) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(
                INVOKESTATIC,
                TypeDescriptor.getInternalName(ClassAdapterRouter.bundleClass == null ? ClassAdapterRouter.bundleClass = ClassAdapterRouter
                    .classForName("com.talnolio.javarebel.oH") : ClassAdapterRouter.bundleClass), "attach",
                "(Ljava/util/ListResourceBundle;)V");
        }

        // The original instruction is still emitted after the injected call.
        super.visitInsn(opcode);
    }
}
