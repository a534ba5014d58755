/*
 * Method visitor that publishes the owner of each field and method instruction as the resolver's
 * parentName while that instruction is remapped.
 */
package com.talnolio.javarebel;

class RemappingVisitor extends MethodVisitorBase {

    final NestedTypeRemapper owner;

    RemappingVisitor(NestedTypeRemapper cv, int api, MethodVisitor parent, NameRemapper remapper) {
        super(api, parent, remapper);

        this.owner = cv;
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        this.owner.context.parentName = owner;
        super.visitFieldInsn(opcode, owner, name, desc);
        // Reset afterwards, so references outside instructions resolve through the module group's
        // own loader.
        this.owner.context.parentName = null;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        this.owner.context.parentName = owner;
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        this.owner.context.parentName = null;
    }

}
