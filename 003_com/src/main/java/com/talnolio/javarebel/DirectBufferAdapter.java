/*
 * Method visitor that rewrites each virtual isDirect call whose owner is exactly
 * java/nio/ByteBuffer into code that yields false. All other method calls are passed on unchanged.
 */
package com.talnolio.javarebel;

public class DirectBufferAdapter
    extends MethodAdapter
    implements Opcodes
{

    public DirectBufferAdapter(MethodVisitor dest)
    {
        super(dest);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc)
    {
        if(opcode == INVOKEVIRTUAL && "java/nio/ByteBuffer".equals(owner) && "isDirect".equals(name))
        {
            // pop the buffer and push false instead of calling isDirect()
            mv.visitInsn(POP);
            mv.visitInsn(ICONST_0);
        } else
        {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }
}
