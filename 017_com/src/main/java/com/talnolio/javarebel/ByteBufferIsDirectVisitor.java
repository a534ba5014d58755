package com.talnolio.javarebel;

public class ByteBufferIsDirectVisitor extends MethodAdapter implements Opcodes {
    public ByteBufferIsDirectVisitor(MethodVisitor methodVisitor) {
        super(methodVisitor);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // Each ByteBuffer.isDirect() call becomes constant false. The receiver is popped and 0
        // pushed, so stack height is unchanged.
        if (opcode == INVOKEVIRTUAL) { // invokevirtual
            if ("java/nio/ByteBuffer".equals(owner) && "isDirect".equals(name)) {
                mv.visitInsn(POP); // pop the previous ByteBuffer
                mv.visitInsn(ICONST_0); // push false instead of the call result
                return; // do not call super
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
}
