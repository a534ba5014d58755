/*
 * Method adapter for the metafactory's descriptor methods; it changes only the name of
 * Class.descriptorString calls and keeps their opcode, owner, descriptor and interface flag. Every
 * other call passes unchanged.
 */
package com.talnolio.javarebel;

class LambdaDescriptorAdapter extends ReturnOpcodeAdapter {

    final LambdaMetafactoryAdapter owner;

    LambdaDescriptorAdapter(LambdaMetafactoryAdapter owner, MethodVisitor s) {
        super(s);
        this.owner = owner;
    }

    @Override
    public void visitMethodInsn(int opcode, String type, String name, String desc, boolean c) {
        // calls to Class.descriptorString go to the _jr$ variant
        if (ClassSetHolder.CLASS_NAME.equals(type) && "descriptorString".equals(name)) {
            name = "_jr$" + name;
        }
        super.visitMethodInsn(opcode, type, name, desc, c);
    }
}
