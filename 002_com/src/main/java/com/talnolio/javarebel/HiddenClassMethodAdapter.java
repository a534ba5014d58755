/*
 * Rewrites instructions inside hidden-class methods. Calls that the default rewriter accepts are
 * replaced by its output, and a redirect is emitted before every type instruction.
 */
package com.talnolio.javarebel;

public class HiddenClassMethodAdapter extends ReturnOpcodeAdapter {

    private int extraLocals = 0;
    private final ExtendedClassVisitor owner;

    public HiddenClassMethodAdapter(MethodVisitor s, ExtendedClassVisitor owner) {
        super(s);
        this.owner = owner;
    }

    @Override
    public void visitMethodInsn(int opcode, String type, String name, String desc, boolean c) {
        if (BytecodeHelper.rewriteWithDefaultRewriter(mv, opcode, type, name, desc, owner)) {
            // A rewritten call needs up to two extra slots, so the largest such need seen is kept
            // and added in visitMaxs.
            extraLocals = Math.max(extraLocals, 2);
        } else {
            // calls to Class.descriptorString go to the _jr$ variant
            if (ClassSetHolder.CLASS_NAME.equals(type) && "descriptorString".equals(name)) {
                name = "_jr$" + name;
            }
            super.visitMethodInsn(opcode, type, name, desc, c);
        }
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        LdcMethodGenerator.emitRedirect(mv, opcode, type, owner);
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitMaxs(int code, int v) {
        // Example: a first value of 3 in a method with a rewritten call becomes 5; the second
        // value passes unchanged.
        super.visitMaxs(code + extraLocals, v);
    }
}
