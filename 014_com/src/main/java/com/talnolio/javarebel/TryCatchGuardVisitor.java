package com.talnolio.javarebel;

/**
 * Drops local variable entries whose end label has not been resolved.
 */
class TryCatchGuardVisitor extends ExitAwareMethodAdapter implements Opcodes {
    public TryCatchGuardVisitor(MethodVisitor mv) {
        super(mv);
    }

    /**
     * An entry whose end label has no offset yet is dropped, losing that variable's debug entry
     * instead of failing the method.
     */
    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        try {
            // throws IllegalStateException if the label is not resolved yet
            end.getOffset();
        } catch (IllegalStateException e) {
        	return;
        }
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }
}
