package com.talnolio.javarebel;

/**
 * Before a PUTSTATIC into a field typed as the owner class, loads the
 * field's current value and invokes the generated enum copy method.
 */
class StaticFieldInitAdapter extends MethodAdapter {

    private final MethodVisitor enumFieldWriter;

    /**
     * Its class name is compared with the stored field's descriptor. The instruction's own owner
     * parameter shadows this field.
     */
    final EnumFieldCopier owner;

    public StaticFieldInitAdapter(EnumFieldCopier owner, MethodVisitor cv, int access, String name, String desc) {
        super(cv);
        this.owner = owner;
        enumFieldWriter = new CodeEmitter(cv, access, name, desc);
    }

    /**
     * Inserted instructions come first, then the original PUTSTATIC. The copy call must leave the
     * value to be stored on top of the stack.
     */
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (179 /* PUTSTATIC */ == opcode &&
                TypeDescriptor.getObjectType(EnumFieldCopier.getClassName(this.owner)).getDescriptor().equals(desc)) {
            // Reads the field's value from before the store.
            enumFieldWriter.visitFieldInsn(178 /* GETSTATIC */, owner, name, desc);
            enumFieldWriter.visitMethodInsn(184 /* INVOKESTATIC */, EnumFieldCopier.getClassName(this.owner),
                    "__jr_copy_enum_filed__", RebelNames.makeBridgeDescriptor(EnumFieldCopier.getClassName(this.owner)), false);
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }
}
