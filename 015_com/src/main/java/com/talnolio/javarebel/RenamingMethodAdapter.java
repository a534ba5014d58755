/*
 * Method visitor that offers each method call to BytecodeConstants.tryRewriteCall and each type
 * instruction to TypeInsnRewriter, and raises maxStack to leave room for rewritten calls.
 */
package com.talnolio.javarebel;

public class RenamingMethodAdapter extends DelegatingMethodVisitor {

    // rewritten calls may need up to two more operand stack slots
    private int   extraStack = 0;
    private final ClassInfoSource classInfo;

    public RenamingMethodAdapter(MethodVisitor mBuilder, ClassInfoSource classMap) {
        super(mBuilder);
        this.classInfo = classMap;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // When tryRewriteCall returns true, the original call is not forwarded. Otherwise the call
        // is forwarded, with Class.descriptorString renamed to _jr$descriptorString.
        if (!BytecodeConstants.tryRewriteCall(mv, opcode, owner, name, desc, classInfo)) {
            if (ClassNames.CLASS.equals(owner) && "descriptorString".equals(name)) {
                name = "_jr$" + name;
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        } else {
            extraStack = Math.max(extraStack, 2);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // The rewriter works on mv first, and the original type instruction is then forwarded in
        // every case.
        TypeInsnRewriter.rewrite(mv, opcode, type, classInfo);
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // extraStack is 0 unless a call was rewritten, in which case 2 is added: for example,
        // maxStack 3 becomes 5.
        super.visitMaxs(maxStack + extraStack, maxLocals);
    }
}
